// Stand-in for Qt for Android's QtActivity, which no registry serves: a plain activity that makes
// itself QtNative's activity when it is created. It starts no Qt runtime and loads no C++ side.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
