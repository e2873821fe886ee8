/*
 * Holds one equality condition for a content query. The nested Builder collects a column and a
 * value, and build() turns them into the selection "column=?" with the value as its only argument;
 * Builder.select passes both to the loader as they are.
 */
package net.zensalor.android.cursorloader;

/**
 * One "column=?" condition with its value as a selection argument.
 */
public class SelectPart {
    private final String mSelection;
    private final String[] mSelectionArgs;

    private SelectPart(String selection, String[] selectionArgs) {
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public static class Builder {
        private String mColumn;
        private String mValue;

        public Builder column(String column) {
            mColumn = column;
            return this;
        }

        public Builder equals(String value) {
            mValue = value;
            return this;
        }

        public SelectPart build() {
            // For example, column("podcast_url").equals(url) gives "podcast_url=?" with {url}, so
            // the value is bound and never written into the SQL.
            return new SelectPart(mColumn + "=?", new String[] { mValue });
        }
    }
}
