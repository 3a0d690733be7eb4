/*
 * Shows the four muscle images in a list under the FAQ page's navigation.
 */
package com.torvovo.accurelief;

import android.os.Bundle;
import android.widget.ListView;

import app.adapters.MuscleImageAdapter;

/**
 * The muscle guide: the muscle images in a list.
 */
public class MuscleActivity extends FAQGuideActivity {
    /**
     * Array order is the list order, top to bottom.
     */
    int[] muscleImages = {R.drawable.muscle1, R.drawable.muscle2, R.drawable.muscle3, R.drawable.muscle4};

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_muscle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Found only after super.onCreate, which sets this layout through initLayout.
        ListView muscleList = findViewById(R.id.musclelist);
        muscleList.setAdapter(new MuscleImageAdapter(this, muscleImages));
    }
}
