/*
 * Holds state that outlives single screens in the one application object. The link state is set
 * off by a drop on the settings pages. The services list holds what BluetoothLeService groups. The
 * session values are written during a treatment and read by the results screen and its save.
 */
package databean;

import android.app.Application;

import java.util.ArrayList;

/**
 * The application object, shared by every screen: the link state, the discovered GATT services and
 * the values of the current treatment session.
 */
public class BluetoothGattBean extends Application {
    /**
     * False until a screen sets it.
     */
    private boolean connected;
    /**
     * One list of characteristics per discovered service, as BluetoothLeService.buildGattServiceData
     * gives it.
     */
    public ArrayList gattServices;
    /**
     * Session values are kept as text, the form the treatinfo columns store.
     */
    private String treatMode;
    private boolean locked;
    /**
     * Read back through getPart.
     */
    private String humanPart;
    private String intensity;
    /**
     * Read back through getLevel.
     */
    private String painLevel;
    /**
     * Read back through getDuration.
     */
    private String treatTime;
    /**
     * Read back through getFeel.
     */
    private String feeling;
    private String models;

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The caller's list is stored as is, not copied.
     */
    public void setGattServices(ArrayList gattServices) {
        this.gattServices = gattServices;
    }

    public void setTreatMode(String treatMode) {
        this.treatMode = treatMode;
    }

    public String getTreatMode() {
        return treatMode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setHumanPart(String humanPart) {
        this.humanPart = humanPart;
    }

    public String getPart() {
        return humanPart;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    public String getIntensity() {
        return intensity;
    }

    public void setPainLevel(String painLevel) {
        this.painLevel = painLevel;
    }

    public String getLevel() {
        return painLevel;
    }

    public void setTreatTime(String treatTime) {
        this.treatTime = treatTime;
    }

    public String getDuration() {
        return treatTime;
    }

    public void setFeeling(String feeling) {
        this.feeling = feeling;
    }

    public String getFeel() {
        return feeling;
    }

    public String getModels() {
        return models;
    }
}
