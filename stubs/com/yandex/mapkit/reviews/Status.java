// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers (a type the first commit's com/yandex files name; nothing here calls into it).
package com.yandex.mapkit.reviews;

public enum Status {
}
