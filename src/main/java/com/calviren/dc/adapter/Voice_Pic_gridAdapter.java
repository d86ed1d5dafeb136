/*
 * Feeds a grid whose cell kind depends only on position and getCount(). Cell 0 is a placeholder
 * showing the donotsupport text, cell 1 is the voice introduction, and the last cell is the
 * add-picture prompt. Cells in between load a picture from the MedalInfo at that position by its
 * credentials URL. The voice cell reads voiceintroduce each time it is bound, and
 * setVoiceintroduce sets it. Tapping a cancel icon reports the cell's position to the
 * CancelListener given to setListener.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.MedalInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Voice_Pic_gridAdapter extends ListAdapter<MedalInfo> {
    private LayoutInflater inflater;
    private Activity context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private DisplayImageOptions options2;
    private CancelListener listener;
    /**
     * Null or empty means no voice introduction, which makes cell 1 show the add-voice prompt
     * instead of the playback look.
     */
    private String voiceintroduce;

    class ViewHolder {
        ImageView img_cancl, img_voice, img_pic;
        LinearLayout lin_backg;
        TextView tv_name;
    }

    public Voice_Pic_gridAdapter(Activity context) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon_head_default).showImageForEmptyUri(R.drawable.icon_head_default).showImageOnFail(R.drawable.icon_head_default).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default640_180).showImageForEmptyUri(R.drawable.default640_180).showImageOnFail(R.drawable.default640_180).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yyandpic_item, null);
            viewHolder = new ViewHolder();
            viewHolder.lin_backg = (LinearLayout) convertView.findViewById(R.id.lin_backg);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.img_cancl = (ImageView) convertView.findViewById(R.id.img_cancl);
            viewHolder.img_voice = (ImageView) convertView.findViewById(R.id.img_voice);
            viewHolder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Voice icon, picture and label are hidden first so a recycled cell starts from a known
        // state; each branch then turns on only what it needs.
        viewHolder.img_voice.setVisibility(View.GONE);
        viewHolder.img_pic.setVisibility(View.GONE);
        viewHolder.tv_name.setVisibility(View.GONE);
        // Position 0 is tested before the last position, and the last before 1. With getCount() of
        // 2, position 1 is also the last cell, so it gets the add-picture look and the voice cell
        // never appears. With getCount() of 5, positions 2 and 3 are pictures and 4 is
        // add-picture.
        if (position == 0) {
            viewHolder.lin_backg.setBackgroundResource(R.drawable.add_movie);
            viewHolder.img_cancl.setVisibility(View.GONE);
            viewHolder.tv_name.setVisibility(View.VISIBLE);
            // The text style is set again on every bind because the label's look differs between
            // the first, voice and last cells, and cells are recycled.
            viewHolder.tv_name.setTextAppearance(context,R.style.TextAppear_Theme_D_Size12);
            viewHolder.tv_name.setText(context.getString(R.string.donotsupport));
        } else if (position == getCount() - 1) {
            viewHolder.lin_backg.setBackgroundResource(R.drawable.add_picture);
            viewHolder.img_cancl.setVisibility(View.GONE);
            viewHolder.tv_name.setVisibility(View.VISIBLE);
            viewHolder.tv_name.setTextAppearance(context,R.style.TextAppear_Theme_G_Size12);
            viewHolder.tv_name.setText(context.getString(R.string.addpic));
        } else if (position == 1) {
            //语音介绍：
            if (voiceintroduce == null || voiceintroduce.length() == 0) {
                viewHolder.lin_backg.setBackgroundResource(R.drawable.add_nomusic2);
                viewHolder.img_voice.setVisibility(View.GONE);
                viewHolder.img_cancl.setVisibility(View.GONE);
                viewHolder.tv_name.setVisibility(View.VISIBLE);
                viewHolder.tv_name.setTextAppearance(context,R.style.TextAppear_Theme_G_Size12);
                viewHolder.tv_name.setText(context.getString(R.string.addvoice));
            } else {
                viewHolder.lin_backg.setBackgroundResource(R.drawable.my_teacher_musicback);
                viewHolder.img_voice.setVisibility(View.VISIBLE);
                viewHolder.img_cancl.setVisibility(View.VISIBLE);
                viewHolder.tv_name.setVisibility(View.GONE);
            }
        } else {
            viewHolder.img_pic.setVisibility(View.VISIBLE);
            viewHolder.tv_name.setVisibility(View.GONE);
            viewHolder.img_cancl.setVisibility(View.VISIBLE);
            // Middle cells load the item's credentials URL with the head-picture options, so a
            // missing or failing image shows icon_head_default.
            imageLoader.displayImage(mList.get(position).getCredentials(), viewHolder.img_pic, options);
        }
        // A new click listener is attached on every bind so the captured final position matches
        // the cell's current slot after recycling. The cancel icon is visible only in a filled
        // voice cell and in picture cells, so only those can report a cancel.
        viewHolder.img_cancl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancelpostion(position);
            }
        });

        return convertView;
    }

    public String getVoiceintroduce() {
        return voiceintroduce;
    }

    public void setVoiceintroduce(String voiceintroduce) {
        this.voiceintroduce = voiceintroduce;
    }

    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the grid position whose cancel icon was tapped: 1 for the voice cell, or a picture
     * cell's own position. The receiver decides what to remove.
     */
    public interface CancelListener {
        public void cancelpostion(int pos);
    }
}
