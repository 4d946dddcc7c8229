package net.norvatec.islamsobhianashid;

import android.content.Context;

/** The table of the app's sections: each activity class name with its label. */
public final class AppLabels {
    private AppLabels() {
    }

    public static String[] getClassNames(Context context) {
        return context.getResources().getStringArray(R.array.app_label_classes);
    }

    public static String[] getLabels(Context context) {
        return context.getResources().getStringArray(R.array.app_label_titles);
    }

    /** The index of the given activity class in the table, or -1. */
    public static int getActivityId(Context context, String className) {
        String[] names = getClassNames(context);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the calling activity itself. */
    public static int getDefaultIndex(Context context) {
        return getActivityId(context, context.getClass().getName());
    }

    /** The label at the index; the app's name for an index that is not in the table. */
    public static String getLabel(Context context, int index) {
        String[] labels = getLabels(context);
        return index >= 0 && index < labels.length ? labels[index] : context.getString(R.string.app_name);
    }
}
