/*
 * Carries one treatinfo row as plain text fields for the history list. It pairs each column with a
 * getter and setter: end time, part, intensity, level, treatment type, duration and feeling.
 */
package model;

/**
 * One saved session of the treatment history.
 */
public class TreatRecord {
    /**
     * The session end text as stored; the history shows its time of day and date apart.
     */
    private String endTime;
    private String part;
    private String intensity;
    private String level;
    private String treatType;
    private String duration;
    private String feel;
    private String moment;

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public String getIntensity() {
        return intensity;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTreatType() {
        return treatType;
    }

    public void setTreatType(String treatType) {
        this.treatType = treatType;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFeel() {
        return feel;
    }

    public void setFeel(String feel) {
        this.feel = feel;
    }

    public void setMoment(String moment) {
        this.moment = moment;
    }
}
