/*
 * Stand-in for com.example.dungeons.Dungeons, the in-app billing screen (billing is not rebuilt).
 * It answers unpaid: it says that nothing was bought, buys nothing, and returns RESULT_CANCELED.
 */
package com.example.dungeons;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class Dungeons extends Activity {

    static final String NOTHING_BOUGHT = "In-app purchases are not available: nothing was bought.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, NOTHING_BOUGHT, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
