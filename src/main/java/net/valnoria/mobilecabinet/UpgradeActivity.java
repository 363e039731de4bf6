/*
 * Shows a full-screen upgrade notice built from a ControlInfo carried in the launching intent: a
 * forced-upgrade message, the new version name, its comment text, and buttons to quit or open the
 * store listing. Launch it through start, because onCreate reads the extra under that same fixed
 * key and expects it to be present. Each time window focus changes, the layout is checked so the
 * quit button still fits on screen.
 */
package net.valnoria.mobilecabinet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.valnoria.mobilecabinet.fragments.ErrorMessage;
import net.valnoria.mobilecabinet.net.ControlInfo;

public class UpgradeActivity extends AppCompatActivity {

    /**
     * Clears any activities above an existing instance, and NEW_TASK lets callers start it from a
     * non-activity context.
     */
    public static void start(Context context, ControlInfo controlInfo) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        intent.putExtra("net.valnoria.mobilecabinet", controlInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        ControlInfo controlInfo = getIntent().getParcelableExtra("net.valnoria.mobilecabinet");

        ErrorMessage.show(findViewById(R.id.upgrade_root), R.string.text_upgrade_forced, true);
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.text_upgrade_version,
                                                                  controlInfo.getVersionName()));
        ((TextView) findViewById(R.id.details)).setText(controlInfo.getComment());

        findViewById(R.id.button_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.button_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openGooglePlay(v.getContext());
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View quitButton = findViewById(R.id.button_quit);
        quitButton.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final int topMargin = 16;
        // Vertical space needed from the button's top edge: its measured height plus a 16-pixel
        // gap.
        final int bottomSpace = quitButton.getMeasuredHeight() + topMargin;

        int[] location = new int[2];
        quitButton.getLocationOnScreen(location);

        @SuppressWarnings("deprecation")
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Shrink the info container so the quit button stays on screen
        if (location[1] + bottomSpace > screenHeight) {
            View infoContainer = findViewById(R.id.info_container);
            int[] containerLocation = new int[2];
            infoContainer.getLocationOnScreen(containerLocation);
            // Example: screen height 1920, button height 120 gives bottomSpace 136; with the
            // container top at 300, the new height is 1920 - 136 - 300 = 1484.
            infoContainer.getLayoutParams().height = screenHeight - bottomSpace - containerLocation[1];
            infoContainer.requestLayout();
        }
    }
}
