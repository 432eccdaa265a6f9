/*
 * Activity whose only work on creation is the standard setup followed by one debug log line.
 */
package com.example.cbgplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("CBG MainActivity", "CBG onCreate called!");
    }
}
