/*
 * Builds one pain-history body diagram from a PainRecord. Each of nine bytes in the record's data
 * picks the icon for one body part. Optional left and right buttons forward their clicks to a
 * PainBodyListener, and a long press on the body reports the record's timestamp. If the data holds
 * fewer than nine bytes, only the inflated layout and the long-press handler are set up. The
 * listener is then never stored, so the long press returns false.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.PainHistoryStore.PainRecord;

public final class PainBodyView extends RelativeLayout {

	private PainRecord record;

    /**
     * Byte i of the record data drives the view at index i here, from the left shoulder through to
     * the right leg.
     */
    private static final int[] BODY_PART_IDS = {
        R.id.shoulderLeft, R.id.shoulderRight,
        R.id.elbowLeft, R.id.elbowRight,
        R.id.lowerBack,
        R.id.kneeLeft, R.id.kneeRight,
        R.id.legLeft, R.id.legRight
    };

    /**
     * Level byte 0 maps to the level-1 icon, and so on up to byte 4 for level 5.
     */
    private static final int[] LEVEL_ICONS = {
        R.drawable.pain_icon_level_1_on,
        R.drawable.pain_icon_level_2_on,
        R.drawable.pain_icon_level_3_on,
        R.drawable.pain_icon_level_4_on,
        R.drawable.pain_icon_level_5_on
    };

    private PainBodyListener listener;

    public PainBodyView(Context context, PainRecord record,
            boolean leftButtonVisible, boolean rightButtonVisible, PainBodyListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pain_history_body_layout, this);

        byte[] levels = record.getData();
        this.record = record;
        if (levels.length >= BODY_PART_IDS.length) {
            this.listener = listener;

            TextView title = (TextView)findViewById(R.id.title);
            title.setText(record.label);

            // Values 0 to 4 pick an icon, so a byte of 2 shows the level-3 icon. A byte of 5 or
            // more shows the off icon, as -1 does. Values below -1 are outside the handled range.
            for (int i = 0; i < BODY_PART_IDS.length; i++) {
            	ImageView part = (ImageView)findViewById(BODY_PART_IDS[i]);
                // -1 marks a part without a recorded level
                if (levels[i] == -1 ||
                        levels[i] >= LEVEL_ICONS.length) {
                    part.setImageResource(R.drawable.pain_icon_base_off);
                } else {
                	part.setImageResource(LEVEL_ICONS[levels[i]]);
                }
            }
            if (leftButtonVisible) {
                findViewById(R.id.leftButton).setVisibility(VISIBLE);
                findViewById(R.id.leftButton).setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // The listener field is read at click time, so with a null listener the
                    // buttons do nothing.
                    if (PainBodyView.this.listener != null) {
                      PainBodyView.this.listener.onLeftClick();
                    }
                  }
                });
            } else {
                findViewById(R.id.leftButton).setVisibility(GONE);
            }
            if (rightButtonVisible) {
                findViewById(R.id.rightButton).setVisibility(VISIBLE);
                findViewById(R.id.rightButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      if (PainBodyView.this.listener != null) {
                        PainBodyView.this.listener.onRightClick();
                      }
                    }
                  });
            } else {
                findViewById(R.id.rightButton).setVisibility(GONE);
            }
        }
        findViewById(R.id.body).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              if (PainBodyView.this.listener != null) {
                // Returning the listener's result lets the listener decide whether the long press
                // is consumed.
                return PainBodyView.this.listener.onBodyLongPress(PainBodyView.this.record.timestamp);
              } else {
            	  return false;
              }
            }
          });
    }

    public interface PainBodyListener {
    	void onLeftClick();

        boolean onBodyLongPress(long timestamp);

        void onRightClick();
    }

}
