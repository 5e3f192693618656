/*
 * Shows one row per text entry with a matching image resource, using parallel arrays indexed by
 * position; the row count comes from the text array.
 */
package com.cyvato.school.tcpa.view.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;

public class CustomImageStringAdapter extends ArrayAdapter<String> {
  private final Activity context;
  private final String[] text;
  private final int[] imageId;

  public CustomImageStringAdapter(Activity context, String[] text, int[] imageId) {
    super(context, R.layout.long_click, text);
    this.context = context;
    this.text = text;
    this.imageId = imageId;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // A new row is inflated on every call and the passed view is never reused, so imageId needs at
    // least as many entries as text.
    LayoutInflater inflater = context.getLayoutInflater();
    View rowView = inflater.inflate(R.layout.long_click, null, true);
    TextView txtTitle = (TextView) rowView.findViewById(R.id.longclick_txt);
    ImageView imageView = (ImageView) rowView.findViewById(R.id.longclick_img);

    txtTitle.setText(text[position]);

    imageView.setImageResource(imageId[position]);
    rowView.setBackgroundResource(R.drawable.pop_selector);
    return rowView;
  }

}
