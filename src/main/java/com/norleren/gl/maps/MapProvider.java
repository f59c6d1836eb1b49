/*
 * Lists the supported map back ends, each of which builds its map inside MainActivity. GOOGLE
 * inflates its stub and requests the map asynchronously; the controller is created later in
 * MapReadyListener. YANDEX inflates its stub, creates its controller, sets up the map and
 * refreshes the theme icon straight away.
 */
package com.norleren.gl.maps;

import android.view.ViewStub;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.MapFragment;
import com.norleren.gl.MainActivity;
import com.norleren.gl.backend.UserData;

import gl.kid.alert.R;

public enum MapProvider {
    GOOGLE("google.com") {
        @Override
        public void initMap(MainActivity ma) {
            Intrinsics.checkParameterIsNotNull(ma, "ma");
            ((ViewStub) ma.findViewById(R.id.google_map_stub)).inflate();
            MapFragment fragment = ma.getGoogleMapFragment();
            if (fragment == null) {
                Intrinsics.throwNpe();
            }
            fragment.getMapAsync(new MapReadyListener(ma));
        }
    },
    YANDEX("yandex.ru") {
        @Override
        public void initMap(MainActivity ma) {
            Intrinsics.checkParameterIsNotNull(ma, "ma");
            ((ViewStub) ma.findViewById(R.id.yandex_map_stub)).inflate();
            ma.setMapController(new YandexMapController(ma));
            ma.setupMap();
            ma.updateThemeIcon(UserData.INSTANCE.getTheme());
        }
    };

    /**
     * Domain string of the provider, returned by getProvider.
     */
    private final String provider;

    public abstract void initMap(MainActivity ma);

    private MapProvider(String provider) {
        Intrinsics.checkParameterIsNotNull(provider, "provider");
        this.provider = provider;
    }

    public final String getProvider() {
        return provider;
    }
}
