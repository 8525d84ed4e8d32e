// Stand-in for the design library's NavigationView (not served here): a drawer panel that lists
// the items of the menu named by its app:menu attribute and reports the chosen one. Child views
// given in the layout are laid over the list.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class NavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private OnNavigationItemSelectedListener mListener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Menu menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i))) {
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
            }
        }
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView entry = new TextView(context);
            entry.setText(item.getTitle());
            entry.setTextSize(18);
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setPadding(48, 32, 48, 32);
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's result is dropped; the design library marks the chosen item
                    // checked when it returns true.
                    if (mListener != null) {
                        mListener.onNavigationItemSelected(item);
                    }
                }
            });
            list.addView(entry);
        }
        addView(list);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }
}
