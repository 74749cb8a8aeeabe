/*
 * Groups two lists: events, each holding an image and a URL, and products, each holding productId,
 * isSale, dct, usd and saleUsd as strings. The setters assign the given list references directly,
 * and both lists stay null until they are set.
 */
package com.pririvan.totalk.vo;

import java.util.List;

public class ProductVO {

    private List<Event> events;
    private List<Product> products;

    public List<Event> getEvents() {
        return events;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * The parameter is named imgs, but it is assigned to the events list.
     */
    public void setEvents(List<Event> imgs) {
        this.events = imgs;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * Product and Event are non-static inner classes, so creating one needs an enclosing ProductVO
     * instance, for example productVO.new Product().
     */
    public class Product {

        /**
         * All five values are raw strings, and nothing in Product relates isSale to saleUsd or
         * parses the prices.
         */
        private String productId;
        private String isSale;
        private String dct;
        private String usd;
        private String saleUsd;

        public String getDct() {
            return dct;
        }

        public String getIsSale() {
            return isSale;
        }

        public String getProductId() {
            return productId;
        }

        public String getSaleUsd() {
            return saleUsd;
        }

        public String getUsd() {
            return usd;
        }

        public void setDct(String dct) {
            this.dct = dct;
        }

        public void setIsSale(String isSale) {
            this.isSale = isSale;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setSaleUsd(String saleUsd) {
            this.saleUsd = saleUsd;
        }

        public void setUsd(String usd) {
            this.usd = usd;
        }
    }

    public class Event {

        private String image;
        private String url;

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
