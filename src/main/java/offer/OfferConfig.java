/*
 * Mutable data holder for an offer layout: a list of items, each with display text, a grid size in
 * columns and rows, link and image URLs, a count, a ratio and a list of options. Integer constants
 * name two content types and three states for callers to compare against. Fields are plain get and
 * set pairs with no validation, so any value, including null strings and negative sizes, is stored
 * as given.
 */
package offer;

import java.util.ArrayList;

public class OfferConfig {
    /**
     * Public and initialized empty, so callers can append items without a null check; it can still
     * be replaced or set to null directly.
     */
    public ArrayList<OfferItem> items = new ArrayList<>();

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_DONE = 2;

    public static class OfferItem {
        private String id;
        private String title;
        private String subtitle;
        /**
         * Columns and rows are independent ints, and nothing here ties count to their product; for
         * example, 3 columns by 2 rows may still carry a count of 10.
         */
        private int columns;
        private int rows;
        private String url;
        private String imageUrl;
        private int count;
        private float ratio;
        /**
         * May be null if constructed or set that way, so readers should check it before iterating.
         */
        private ArrayList<OfferOption> options;

        /**
         * Stores the caller's options list reference itself. Later changes the caller makes to
         * that list show up in this item, and getOptions returns that same list.
         */
        public OfferItem(String id, String title, String subtitle, int columns, int rows, String url, String imageUrl, int count, float ratio, ArrayList<OfferOption> options) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.columns = columns;
            this.rows = rows;
            this.url = url;
            this.imageUrl = imageUrl;
            this.count = count;
            this.ratio = ratio;
            this.options = options;
        }

        public float getRatio() {
            return ratio;
        }

        public int getColumns() {
            return columns;
        }

        public int getCount() {
            return count;
        }

        public ArrayList<OfferOption> getOptions() {
            return options;
        }

        public String getUrl() {
            return url;
        }

        public String getId() {
            return id;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public int getRows() {
            return rows;
        }

        public void setColumns(int columns) {
            this.columns = columns;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setOptions(ArrayList<OfferOption> options) {
            this.options = options;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        /**
         * Has only the implicit no-arg constructor, so a new option starts with null code, label
         * and hint and zero weight, position and rank until the setters run.
         */
        public static class OfferOption {
            private String code;
            private String label;
            private String hint;
            private int weight;
            private int position;
            private int rank;

            public void setPosition(int position) {
                this.position = position;
            }

            public int getRank() {
                return rank;
            }

            public String getCode() {
                return code;
            }

            public int getPosition() {
                return position;
            }

            public String getLabel() {
                return label;
            }

            public int getWeight() {
                return weight;
            }

            public String getHint() {
                return hint;
            }

            public void setRank(int rank) {
                this.rank = rank;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public void setHint(String hint) {
                this.hint = hint;
            }

            public void setWeight(int weight) {
                this.weight = weight;
            }
        }
    }
}
