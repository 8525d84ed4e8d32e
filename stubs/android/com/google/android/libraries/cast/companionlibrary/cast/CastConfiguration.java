// Stand-in for the cast companion library's CastConfiguration (no cast device can be had here):
// the stand-in device needs none of these options, so the builder only takes them.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    public static class Builder {

        public Builder(String applicationId) {
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration();
        }
    }
}
