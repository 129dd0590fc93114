/*
 * Static one-call wrappers around platform APIs for adaptive icons, notification channels,
 * receiver registration, content queries, colors, job constraints, configuration color mode,
 * instant-app checks and java.time and file-time conversion. Each wrapped call belongs to API
 * level 26 or newer, so the wrappers must only run on such devices. The date helpers chain
 * together: l turns epoch milliseconds into an Instant, q places it in a zone such as the one from
 * p, and o keeps only the calendar date.
 */
package expo.modules.intentlauncher;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import android.content.BroadcastReceiver;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Thin static wrappers around platform APIs.
 */
public abstract class a_2 {

    /**
     * Returns false for null, because instanceof never matches null. Use it as the check before
     * casting with h.
     */
    public static boolean A(Drawable drawable) {
        return drawable instanceof AdaptiveIconDrawable;
    }

    public static int B(AdaptiveIconDrawable drawable) {
        return drawable.getIntrinsicHeight();
    }

    public static Class C() {
        return LocalDate.class;
    }

    public static void D(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    public static int a(Configuration config) {
        return config.colorMode;
    }

    public static int b(AdaptiveIconDrawable drawable) {
        return drawable.getIntrinsicWidth();
    }

    public static NotificationChannel c(NotificationManager nm) {
        // Looks up the channel by a fixed id, which is the same id d uses to create it. It returns
        // null until t has registered that channel.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel d(String name) {
        // The channel gets high importance under the fixed id. It only takes effect once it is
        // passed to t.
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The flags argument carries the receiver export options. The call returns the current sticky
     * Intent matching the filter, or null if there is none.
     */
    public static Intent e(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * Passes the query arguments as a Bundle instead of a selection string. No cancellation signal
     * is given, so the query cannot be cancelled.
     */
    public static Cursor f(ContentResolver resolver, Uri uri, String[] projection, Bundle queryArgs) {
        return resolver.query(uri, projection, queryArgs, null);
    }

    public static Color g(float r, float g, float b, float a) {
        return Color.valueOf(r, g, b, a);
    }

    public static AdaptiveIconDrawable h(Drawable drawable) {
        // This unchecked cast throws ClassCastException for any other drawable type, so check with
        // A first.
        return (AdaptiveIconDrawable) drawable;
    }

    public static CharSequence i(NotificationChannel channel) {
        return channel.getName();
    }

    public static Class j() {
        return Path.class;
    }

    public static FileTime k(Instant instant) {
        return FileTime.from(instant);
    }

    /**
     * The argument counts milliseconds since the epoch. For example, 1500 gives an Instant one and
     * a half seconds after it.
     */
    public static Instant l(long ms) {
        return Instant.ofEpochMilli(ms);
    }

    public static LocalDate m(CharSequence text) {
        // ISO_DATE_TIME needs a time part, so text holding only a date throws
        // DateTimeParseException. Any offset or zone in the text is ignored, and only the local
        // date fields are kept.
        return LocalDate.parse(text, DateTimeFormatter.ISO_DATE_TIME);
    }

    public static LocalDate n(String text) {
        return LocalDate.parse(text, DateTimeFormatter.ISO_DATE_TIME);
    }

    public static LocalDate o(ZonedDateTime zonedDateTime) {
        return zonedDateTime.toLocalDate();
    }

    public static ZoneId p() {
        return ZoneId.systemDefault();
    }

    public static ZonedDateTime q(Instant instant, ZoneId zone) {
        // With an Instant of 0 and a UTC zone, this yields midnight at the epoch start. Passing
        // the result to o then gives the epoch's first day, while zones west of UTC give the
        // previous day.
        return instant.atZone(zone);
    }

    public static DateTimeFormatter r() {
        return DateTimeFormatter.ISO_DATE_TIME;
    }

    public static void s(NotificationChannel channel, String name) {
        channel.setName(name);
    }

    public static void t(NotificationManager nm, NotificationChannel channel) {
        nm.createNotificationChannel(channel);
    }

    public static void u(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void v(Configuration config, int mode) {
        // This overwrites only this Configuration object's color mode bits. Reading them back with
        // a returns the same value.
        config.colorMode = mode;
    }

    public static void w(AdaptiveIconDrawable drawable, Canvas canvas) {
        drawable.draw(canvas);
    }

    public static void x(Object object) {
        FileTime time = (FileTime) object;
    }

    public static void y(Instant instant) {
        FileTime.from(instant);
    }

    public static boolean z(PackageManager pm) {
        // Reports whether the current app runs as an instant app.
        return pm.isInstantApp();
    }
}
