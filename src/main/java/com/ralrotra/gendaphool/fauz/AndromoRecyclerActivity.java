/*
 * Builds a two-column grid from the names the subclass returns. onCreate passes those names to
 * EntryAdapter. Each bind turns a name into a component of this app's package, looks up that
 * component's label and stores the component in the EntryHolder. Views are recycled, so one holder
 * serves many positions, and a tap opens whatever component the holder was last bound to.
 */
package com.ralrotra.gendaphool.fauz;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Base of the grid screens: one entry per screen that getActivityClassNames() names, labelled as
 * the manifest labels that screen, and opening it when tapped.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /** Names of the listed screens, relative to the app's package. */
    protected abstract String[] getActivityClassNames();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        final DetachingRecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // The subclass's names are read once here, and the adapter keeps that same array for its
        // item count and every bind.
        grid.setAdapter(new EntryAdapter(getActivityClassNames()));
        // Posted so the grid fades in once it is laid out, not while the screen is still built.
        grid.post(new AnimationStarter(grid, AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
    }

    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        private final String[] activityClassNames;

        EntryAdapter(String[] activityClassNames) {
            this.activityClassNames = activityClassNames;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            final PackageManager packageManager = getPackageManager();
            // A name is appended after the package and a dot, so a name like Bar in package com.x
            // gives com.x.Bar; a name starting with a dot would produce two dots.
            final ComponentName component = new ComponentName(getPackageName(),
                    getPackageName() + "." + activityClassNames[position]);
            // Stored before the label lookup so that a recycled holder opens the screen of its
            // current position, even when the lookup below fails.
            holder.component = component;
            try {
                // getActivityInfo throws NameNotFoundException when no such activity is declared,
                // and the raw name is then shown in place of a label.
                holder.label.setText(packageManager.getActivityInfo(component, 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                holder.label.setText(activityClassNames[position]);
            }
        }

        @Override
        public int getItemCount() {
            return activityClassNames.length;
        }
    }

    private final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView label;
        ComponentName component;

        EntryHolder(TextView label) {
            super(label);
            this.label = label;
            // Each holder listens to its own view, and it registers only once, when the view is
            // inflated, so rebinding never adds a second listener.
            label.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // An explicit component goes straight to that class with no intent matching, using the
            // value the most recent bind set.
            startActivity(new Intent().setComponent(component));
        }
    }
}
