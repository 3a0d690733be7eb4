/*
 * Shows an array of drawable resource ids as a list of images, one ImageView per position. Each
 * row's ViewHolder sits in its tag, so recycled rows skip the lookup. Each bind loads the drawable
 * through BitmapUtils.getDrawable and stores the id on the image.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torvovo.accurelief.R;

import utils.BitmapUtils;

public class MuscleImageAdapter extends BaseAdapter {
    private Context context;
    private int[] images;
    /**
     * Reassigned on each getView call and valid only for the row being bound.
     */
    private ViewHolder holder = null;

    public MuscleImageAdapter(Context context, int[] images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resource id boxed as an Integer.
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.muscle_item, null);
            holder.image = convertView.findViewById(R.id.baikeimg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stores the resource id on the ImageView itself, so it can be read back with getTag().
        holder.image.setTag(images[position]);
        // The drawable is reloaded on every bind, recycled rows included, since it changes with
        // position.
        holder.image.setBackground(BitmapUtils.getDrawable(context, images[position]));

        return convertView;
    }

    class ViewHolder {
        ImageView image;
    }

}
