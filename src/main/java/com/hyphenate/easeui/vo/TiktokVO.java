/*
 * Models a nested record for one video post: the top object holds a Detail, which holds an Author,
 * a description and a Video; the Video holds width, height, a cover and play and download
 * addresses, each carrying a list of URLs. All nested types are static, so they can be created
 * without an outer instance. No method does more than get or set a field, and field names keep
 * their snake_case spelling, which name-based mapping would have to match.
 */
package com.hyphenate.easeui.vo;

import java.util.List;

public class TiktokVO {


    private Detail aweme_detail;

    public Detail getAweme_detail() {
        return aweme_detail;
    }

    public void setAweme_detail(Detail aweme_detail) {
        this.aweme_detail = aweme_detail;
    }

    /**
     * Author, video and description each stay null until their setter is called.
     */
    public static class Detail{
        private Author author;

        private Video video;

        private String desc;

        public Author getAuthor() {
            return author;
        }

        public void setAuthor(Author author) {
            this.author = author;
        }

        public Video getVideo() {
            return video;
        }

        public void setVideo(Video video) {
            this.video = video;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
    public static class Author{
        private String nickname;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
    }
    /**
     * Width and height are plain ints that read 0 if never set.
     */
    public static class Video {

        private Cover cover;

        private DownloadAddr download_addr;

        private int height;

        private PlayAddr play_addr;

        private int width;

        public Cover getCover() {
            return cover;
        }

        public void setCover(Cover cover) {
            this.cover = cover;
        }

        public DownloadAddr getDownload_addr() {
            return download_addr;
        }

        public void setDownload_addr(DownloadAddr download_addr) {
            this.download_addr = download_addr;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public PlayAddr getPlay_addr() {
            return play_addr;
        }

        public void setPlay_addr(PlayAddr play_addr) {
            this.play_addr = play_addr;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * Only url_list has accessors here; data_size, height and width have no getter or setter.
     */
    public static class PlayAddr {

        private int data_size;

        private int height;

        private List<String> url_list;

        private int width;

        /**
         * Returns the stored list itself, so changes a caller makes to it are seen through this
         * object.
         */
        public List<String> getUrl_list() {
            return url_list;
        }

        public void setUrl_list(List<String> url_list) {
            this.url_list = url_list;
        }
    }
    /**
     * Holds only a URL list, which is null until setUrl_list is called.
     */
    public static class Cover {

        private List<String> url_list;

        public List<String> getUrl_list() {
            return url_list;
        }

        public void setUrl_list(List<String> url_list) {
            this.url_list = url_list;
        }
    }
    /**
     * Same fields as PlayAddr but a separate type, so a download address and a play address are
     * set and read independently.
     */
    public static class DownloadAddr {

        private int data_size;

        private int height;

        private List<String> url_list;

        private int width;

        public List<String> getUrl_list() {
            return url_list;
        }

        public void setUrl_list(List<String> url_list) {
            this.url_list = url_list;
        }
    }
}
