/*
 * Shows the launcher grid. The base class sets the layout and toolbar, then onCreate fills a
 * RecyclerView from R.array.activity_000_classes, with the column count read from
 * R.integer.home_columns. TileAdapter titles each tile with the string resource named className +
 * "_activity_title" and starts the activity named package + "." + className on tap. The overrides
 * tell the base class that this screen has a toolbar but no parent, so no Up arrow.
 */
package com.mivorio.dev710560.app877001;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the screens that R.array.activity_000_classes lists, each titled by
 * its activity-title string; a tap opens the screen.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the base onCreate sets the layout and installs the toolbar, so
        // findViewById and setToolbarTitle work only after it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        RecyclerView grid = (RecyclerView) findViewById(R.id.home_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.home_columns)));
        grid.setAdapter(new TileAdapter(getResources().getStringArray(R.array.activity_000_classes)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing true adds the shared settings item to this screen's menu.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The home screen is the top: it has no parent. */
    @Override
    public String[] getParentClassNamesArray() {
        // With an empty list, ParentChecker finds no match for this class.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // False makes the base onCreate leave the Up arrow off.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;

        TileAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_tile, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Final so the click listener below can capture it.
            final String className = classNames[position];
            TextView title = (TextView) holder.itemView.findViewById(R.id.tile_title);
            // Each entry needs a matching string, since getIdentifier returns 0 for a missing one
            // and setText(0) then throws Resources.NotFoundException.
            title.setText(getResources().getIdentifier(className + "_activity_title", "string", getPackageName()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entries must be simple class names in this package; for "Radio" the target
                    // is package + ".Radio".
                    startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + className));
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
