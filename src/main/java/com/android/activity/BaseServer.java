/*
 * Server picker that shows a loading state until setCategories is given data, then builds a tab
 * and a pager page for each non-empty category. Tapping a country in a page saves it and closes
 * the screen with RESULT_OK.
 */
package com.android.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.feature.ServerData;
import com.android.model.Category;
import com.android.model.Country;
import com.android.viewholder.CategoryViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valtavo.vpnlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The server list: one tab per non-empty category over a pager of its countries. A tapped
 * country becomes the current one and the screen returns RESULT_OK.
 */
public abstract class BaseServer extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(activityRes());
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout must hold R.id.toolbar, or getSupportActionBar returns null here.
        getSupportActionBar().setHomeAsUpIndicator(getDrawableBack());

        tabLayout = findViewById(R.id.server_tabLayout);
        viewPager = findViewById(R.id.server_viewPager);
        // One colour for every state, so selected and unselected tab text look the same and only
        // the indicator marks the choice.
        tabLayout.setTabTextColors(ColorStateList.valueOf(getTabTextColor()));
        tabLayout.setSelectedTabIndicatorColor(getTabIndicatorColor());
        // Flags keep their own colours.
        tabLayout.setTabIconTint(null);

        // Loading shows before initView, and setCategories is what hides it.
        showLoading();
        initView();
    }

    /**
     * Categories with no countries are dropped, so three categories with one empty give two tabs
     * and two pages; each call builds a new adapter and mediator.
     */
    public void setCategories(List<Category> categories) {
        hideLoading();
        List<Category> shown = new ArrayList<>();
        for (Category category : categories) {
            if (!category.getListCountries().isEmpty()) {
                shown.add(category);
            }
        }
        // Pages and tabs read the same shown list by position, so tab i always labels page i.
        viewPager.setAdapter(new RecyclerView.Adapter<CategoryViewHolder>() {
            @NonNull
            @Override
            public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The row position from the listener is ignored; only the country matters.
                return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(getViewPagerLayout(), parent, false), (position, country) -> onCountrySelected(country));
            }

            @Override
            public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
                holder.bindView(shown.get(position));
            }

            @Override
            public int getItemCount() {
                return shown.size();
            }
        });
        // TabLayoutMediator throws if attached before the pager has an adapter, so this must come
        // after setAdapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(shown.get(position).getName());
            tab.setIcon(shown.get(position).getDrawable());
        }).attach();
    }

    private void onCountrySelected(Country country) {
        // Saved as the current country; a back press instead leaves the default cancelled result.
        ServerData.saveCountry(this, country);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    public abstract int getTabTextColor();

    public abstract int getTabIndicatorColor();

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract int getDrawableBack();

    public abstract int getViewPagerLayout();

    public abstract LinearLayout getLinearAds();
}
