/*
 * Three-page tutorial screen. A counter tracks the page, and each Next click advances it and
 * animates the switch. The close icon, or a Next click past the last page, finishes the activity.
 */
package com.quaveren.weather.pocketweather;

import app.ads.AppUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

public class TutorialActivity extends FragmentActivity {
    private int currentPage = 0;
    private LinearLayout pageOneLayout;
    private LinearLayout pageTwoLayout;
    private LinearLayout pageThreeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        pageOneLayout = findViewById(R.id.pageOneLayout);
        pageTwoLayout = findViewById(R.id.pageTwoLayout);
        pageThreeLayout = findViewById(R.id.pageThreeLayout);
        ImageView buttonClose = findViewById(R.id.buttonClose);
        Button nextButton = findViewById(R.id.nextButton);

        showPage(currentPage);
        nextButton.setOnClickListener(this::onNextClicked);
        buttonClose.setOnClickListener(this::onCloseClicked);
    }

    private void showPage(int page) {
        // Page 0 sets visibility directly with no animation; only onCreate reaches it, since the
        // counter only grows.
        if (page == 0) {
            pageOneLayout.setVisibility(View.VISIBLE);
            pageTwoLayout.setVisibility(View.GONE);
            pageThreeLayout.setVisibility(View.GONE);
        } else if (page == 1) {
            AppUtils.animateCircularReveal(pageOneLayout, false);
            AppUtils.animateCircularReveal(pageTwoLayout, true);
        } else {
            AppUtils.animateCircularReveal(pageTwoLayout, false);
            AppUtils.animateCircularReveal(pageThreeLayout, true);
        }
    }

    private void onNextClicked(View view) {
        currentPage++;
        showPage(currentPage);
        // On the third click currentPage becomes 3, so showPage runs its else branch again and
        // then finish closes the screen.
        if (currentPage > 2) {
            finish();
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }
}
