// Stand-in for the support library's mediarouter-v7 class android.support.v7.media.MediaRouteSelector
// (mediarouter-v7 is served by no registry here): the control categories a router client asks for.
// The stand-in MediaRouter has Cast routes only and reads no selector, so the categories are not kept.
package android.support.v7.media;

public final class MediaRouteSelector {

    public static final class Builder {

        /**
         * Ignores the category, unlike the support library, whose builder adds it to the selector.
         */
        public Builder addControlCategory(String category) {
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
