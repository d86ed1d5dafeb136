/*
 * Displays the text of the bundled asset prolicy.txt under a title bar whose back button finishes
 * the activity; the file is read in full during onCreate.
 */
package com.calviren.dc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;

import java.io.IOException;
import java.io.InputStream;

public class TextActivity extends ExActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text);
        setupView();
    }

    private void setupView() {
        // 标题栏
        ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 标题
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.calviren11);

        try {
            InputStream is = getAssets().open("prolicy.txt");
            // Sizes the buffer from available() and fills it with a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Decodes the bytes with the platform's default charset.
            String text = new String(buffer);
            TextView tv = (TextView) findViewById(R.id.tvText);
            tv.setText(text);
        } catch (IOException e) {
            // Any failure to open or read the asset is rethrown unchecked, which ends the
            // activity's creation with an exception.
            throw new RuntimeException(e);
        }
    }
}
