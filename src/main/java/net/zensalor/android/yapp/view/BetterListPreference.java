package net.zensalor.android.yapp.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class BetterListPreference extends ListPreference {

    public BetterListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
       // The summary is a format string. For example, "Every %s" with the entry "Hour" gives
       // "Every Hour". Without a summary there is nothing to format.
       return (getEntry()!=null && super.getSummary()!=null ? String.format(super.getSummary().toString(), getEntry().toString()) : super.getSummary());
    }

    @Override
    public void setValue(String value) {
       super.setValue(value);
       // notifyChanged makes the formatted summary refresh after every value change.
       notifyChanged();
    }
}
