/*
 * Gson target for a promotions payload: the top level holds one HomePromo per named slot, each
 * HomePromo lists its Items, and each item may point to a category, a collection or a promo
 * carrying a subscription product id. Each @SerializedName maps a JSON key onto its field, so
 * renaming the Java field is harmless but changing the string breaks that mapping. A slot missing
 * from the JSON leaves its field null, so readers must check each slot before use.
 */
package com.zenmerel.blebrity.Models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every nested class is a non-static inner class holding a hidden reference to its enclosing
 * object, so serializing any nested object also writes its outer objects, and each level must stay
 * Serializable for that to work.
 */
public class PromoGroups implements Serializable {
    @SerializedName("new_session_non_subscribers_popups") public HomePromo      newSessionNonSubscribersPopup;
    @SerializedName("new_session_subscribers_popups")     public HomePromo      newSessionSubscribersPopup;

    @SerializedName("return_to_home_non_subscribers_popups") public HomePromo   returnToHomeNonSubscribersPopup;
    @SerializedName("return_to_home_subscribers_popups")     public HomePromo   returnToHomeSubscribersPopup;

    @SerializedName("default_subscription_popup")         public HomePromo      defaultSubscriptionPopup;
    @SerializedName("game_end_promo_non_subscriber")      public HomePromo      gameEndPromoNonSubscriber;
    @SerializedName("game_end_promo_subscriber")          public HomePromo      gameEndPromoSubscriber;

    @SerializedName("home_top")                           public HomePromo      homeTop;
    public        HomePromo                               homeTopDisplay;

    @SerializedName("home_top_subscribed")                public HomePromo      homeTopSubscribed;

    @SerializedName("home_banner")                        public HomePromo      homeBanner;

    @SerializedName("home_middle")                        public HomePromo      homeMiddle;
    @SerializedName("home_middle_subscribed")             public HomePromo      homeMiddleSubscribed;
    @SerializedName("home_bottom")                        public HomePromo      homeBottom;
    @SerializedName("home_bottom_subscribed")             public HomePromo      homeBottomSubscribed;

    public class HomePromo implements Serializable {
        @SerializedName("status")                public String            status;
        /**
         * Parsed as a String here, while inside each item the same promo_group_id key maps to an
         * int, so there the value must be a number or numeric string or Gson fails the parse.
         */
        @SerializedName("promo_group_id")        public String            promoGroupId;
        @SerializedName("type")                  public String            type;
        @SerializedName("name")                  public String            name;
        /**
         * show_count is read from the payload, while currentPopupVisibleCount has no key mapping
         * and starts at 0.
         */
        @SerializedName("show_count")            public int               showCount;
        @SerializedName("items")                 public ArrayList<Items>  items;
        public int                               currentPopupVisibleCount = 0;

        public class Items implements Serializable {
            @SerializedName("promo_id")        public int                 promoId;
            @SerializedName("promo_group_id")  public int                 promoGroupId;
            @SerializedName("title")           public String              title;
            @SerializedName("description")     public String              description;
            @SerializedName("action")          public String              action;
            @SerializedName("status")          public String              status;
            @SerializedName("image_url")       public String              imageUrl;
            @SerializedName("image_url_2")     public String              imageUrl2;
            @SerializedName("image_url_3")     public String              imageUrl3;
            @SerializedName("image_path")      public String              imagePath;
            /**
             * startTime and endTime are plain longs with no conversion or unit check here, and a
             * missing key leaves them at 0.
             */
            @SerializedName("start_time")      public long                startTime;
            @SerializedName("end_time")        public long                endTime;
            /**
             * Category here resolves to the nested Items.Category class below, not to the Category
             * model in this package, because a member class name shadows the package type inside
             * Items.
             */
            @SerializedName("category")        public Category            category;
            /**
             * Likewise resolves to the nested Collection class, whose categories list also holds
             * the nested Category type.
             */
            @SerializedName("collection")      public Collection          collection;
            @SerializedName("promo")           public Promo               promo;
            @SerializedName("object_type")     public String              objectType;
            @SerializedName("object_id")       public String              objectId;
            /**
             * showCount and imageDisplayUrl have no key mapping; they hold per-item values kept
             * beside the parsed data.
             */
            public        int                  showCount = 0;
            public        String               imageDisplayUrl = "";

            public class Promo implements Serializable {
                @SerializedName("promo_id")      public int                 promoId;
                @SerializedName("title")         public String              title;
                @SerializedName("description")   public String              description;
                @SerializedName("action")        public String              action;
                @SerializedName("status")        public String              status;
                @SerializedName("image_url")     public String              imageUrl;
                @SerializedName("image_path")    public String              imagePath;
                @SerializedName("object_type")   public String              objectType;
                @SerializedName("object_id")     public String              objectId;
                /**
                 * Optional nested object; absent from the JSON it stays null, so reading
                 * subscription.productId needs a null check.
                 */
                @SerializedName("subscription")  public Subscription        subscription;

                public class Subscription implements Serializable {
                    @SerializedName("product_id")      public String             productId;
                }
            }

            public class Collection implements Serializable {
                @SerializedName("collection_id")    public int                 collectionId;
                @SerializedName("name")             public String              name;
                @SerializedName("description")      public String              description;
                @SerializedName("status")           public String              status;
                @SerializedName("image_url")        public String              imageUrl;
                @SerializedName("image_path")       public String              imagePath;
                @SerializedName("apple_product_id") public String              appleProductId;
                @SerializedName("categories")       public ArrayList<Category> categories;
            }

            public class Category implements Serializable {
                @SerializedName("category_id")      public int                 categoryId;
                @SerializedName("name")             public String              name;
                @SerializedName("description")      public String              description;
                @SerializedName("image_url")        public String              imageUrl;
                @SerializedName("status")           public String              status;
                @SerializedName("apple_product_id") public String              appleProductId;
            }
        }
    }
}
