/*
 * Plain mutable holders nested four levels deep: the page holds a DataVO, which holds a list of
 * PostsVO, and each post has an ImagesVO that groups four ImageVO renditions. No setter checks its
 * argument. Until set, object fields read null and ImageVO sizes read 0, so callers walking the
 * tree must check each level for null.
 */
package com.pririvan.totalk.vo;

import java.util.List;

/**
 * One page of the 9gag video feed: its posts, each with the image and video renditions, and the cursor
 * of the next page.
 */
public class Video9gagVO {

    /**
     * Null until setData is called; getData returns this same object, so changes made through it
     * show here.
     */
    private DataVO data;

    public DataVO getData() {
        return data;
    }

    public void setData(DataVO data) {
        this.data = data;
    }

    public static class DataVO {
        /**
         * Stored exactly as setPosts receives it, so it may be null or empty and is shared with
         * the caller's list.
         */
        private List<PostsVO> posts;
        /**
         * Null until set; nothing in these holders reads it.
         */
        private String nextCursor;

        public List<PostsVO> getPosts() {
            return posts;
        }

        public void setPosts(List<PostsVO> posts) {
            this.posts = posts;
        }

        public String getNextCursor() {
            return nextCursor;
        }

        public void setNextCursor(String nextCursor) {
            this.nextCursor = nextCursor;
        }
    }

    public static class PostsVO {
        private String id;
        private String title;
        /**
         * Null until set, so a post may have a title and id but no renditions.
         */
        private ImagesVO images;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public ImagesVO getImages() {
            return images;
        }

        public void setImages(ImagesVO images) {
            this.images = images;
        }
    }

    /**
     * The four renditions are independent holders, and any of them may be null.
     */
    public static class ImagesVO {
        private ImageVO image700;
        private ImageVO image460;
        private ImageVO image460sv;
        private ImageVO imageFbThumbnail;

        public ImageVO getImage700() {
            return image700;
        }

        public void setImage700(ImageVO image700) {
            this.image700 = image700;
        }

        public ImageVO getImage460() {
            return image460;
        }

        public void setImage460(ImageVO image460) {
            this.image460 = image460;
        }

        public ImageVO getImage460sv() {
            return image460sv;
        }

        public void setImage460sv(ImageVO image460sv) {
            this.image460sv = image460sv;
        }

        public ImageVO getImageFbThumbnail() {
            return imageFbThumbnail;
        }

        public void setImageFbThumbnail(ImageVO imageFbThumbnail) {
            this.imageFbThumbnail = imageFbThumbnail;
        }
    }

    public static class ImageVO {
        /**
         * A width or height of 0 can mean the value was never set, since int fields default to 0.
         */
        private int width;
        private int height;
        private String url;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
