// Stand-in for Qt for Android's Java bindings, which no registry serves: it only holds the
// activity that QtActivity registers, for the helpers that ask for it.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_activity = null;

    public static Activity activity()
    {
        return m_activity;
    }

    public static void setActivity(Activity activity)
    {
        m_activity = activity;
    }
}
