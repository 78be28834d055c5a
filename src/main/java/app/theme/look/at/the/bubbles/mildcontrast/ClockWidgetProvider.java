/*
 * Draws a home-screen clock widget as one bitmap and pushes it to every instance of this provider
 * through RemoteViews. The bitmap holds a background image with the time, AM/PM marker, weekday,
 * month and year, battery level and current weather placed on it. Each refresh path ends in
 * buildViews, which works in a fixed order: set up the time and date formats (which may start a
 * weather request), draw into a static bitmap and canvas that are reused between calls, then
 * attach click intents. Weather progress is kept in a static UpdateState that outside code can
 * change through setState. When no weather is stored, the drawing step reads that state to pick
 * the placeholder text.
 */
package app.theme.look.at.the.bubbles.mildcontrast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import util.CityCallback;
import util.ClockFormatter;
import util.ClockLauncher;
import util.CurrentWeatherCallback;
import util.FontCache;
import util.ForecastCallback;
import util.ScreenUtils;
import util.WeatherIcons;
import util.WeatherManager;
import util.WeatherSettings;
import util.WidgetLifecycle;

import java.util.Locale;

public class ClockWidgetProvider extends AppWidgetProvider {

    /**
     * Sizes depend on screen width: above 1000px the design box is 780x540, otherwise 650x450.
     * Both sizes give the same aspect ratio, so heightRatio is about 0.692 either way.
     */
    private static final float widgetWidth = ScreenUtils.getScreenWidth() > 1000 ? 780f : 650f;
    private static final float widgetHeight = ScreenUtils.getScreenWidth() > 1000 ? 540f : 450f;
    private static final float heightRatio = widgetHeight / widgetWidth;
    // Scale factor relative to a 1080px design width
    private static final float scale = widgetWidth / 1080f;
    /**
     * The screen width is scaled by widgetWidth/1080 and capped at widgetWidth. On a 1080px
     * screen, 1080*0.722 gives 780, and contentHeight comes out near 540. On a 720px screen,
     * widgetWidth is 650, the scale is about 0.602, contentWidth is 433 and contentHeight is about
     * 299.
     */
    private static final int contentWidth = Math.min((int) (ScreenUtils.getScreenWidth() * scale), (int) widgetWidth);
    private static final int contentHeight = (int) (contentWidth * heightRatio);
    // Padding around the content
    private static final int padding = ScreenUtils.dpToPx(8f);
    // 可复用的资源
    private static Bitmap widgetBitmap;
    /**
     * Bound to widgetBitmap when first created, so it must be dropped whenever that bitmap is
     * recycled; releaseBitmap clears both together.
     */
    private static Canvas widgetCanvas;
    /**
     * Built once and then cached. Because clickIntentReady is set even when the launcher returns
     * null, a null result is never retried, and the clock views then get no click handler.
     */
    private static PendingIntent clickIntent;
    private static boolean clickIntentReady = false;
    /**
     * Starts empty, so an unset location on the first build does not count as a change. It is
     * updated before a forced rebuild.
     */
    private static String lastLocation = "";
    /**
     * Written by updateFormats and read by drawContent, so the formats must be updated before each
     * draw, as buildViews does.
     */
    private static boolean is12HourFormat = false;
    private static String[] weekDays = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static String celsiusUnit = "C";
    private static String fahrenheitUnit = "F";
    /**
     * Shared by refreshWeather, fetchWeather, updateFormats and drawContent. The initial UNKOWN
     * value, combined with no stored weather, is what makes the first build start a fetch.
     */
    private static UpdateState state = UpdateState.UNKOWN;

    /**
     * Returns the value it stores so a caller can assign and use it in one expression. It does not
     * redraw; a refresh call is needed for the change to show.
     */
    public static UpdateState setState(UpdateState state) {
        ClockWidgetProvider.state = state;
        return state;
    }

    public static void applyViews(Context context, RemoteViews views) {
        // Pushes views that were already built to all instances, without drawing anything.
        updateWidget(context, views);
    }

    public static void refreshWeatherForLocation(Context context, String location) {
        // Goes straight to the network request, skipping refreshWeather's LOADDING guard and the
        // location lookup. State is changed only if no client exists.
        fetchWeather(context, location);
    }

    public static RemoteViews createViews(Context context) {
        // Same result as refreshWidget, but the views are returned to the caller instead of being
        // applied.
        return buildViewsForLocation(context);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE broadcast when this AppWidget
     * provider is being asked to provide RemoteViews for a set of AppWidgets.  Override
     * this method to implement your own AppWidget functionality.
     * <p/>
     * {@more}
     *
     * @param context          The Context in which this receiver is running.
     * @param appWidgetManager A {@link AppWidgetManager} object you can call {@link
     *                         AppWidgetManager#updateAppWidget} on.
     * @param appWidgetIds     The appWidgetIds for which an update is needed.  Note that this
     *                         may be all of the AppWidget instances for this provider, or just
     *                         a subset of them.
     * @see AppWidgetManager#ACTION_APPWIDGET_UPDATE
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The actual redraw is delegated to WidgetUpdateService, so appWidgetIds is not used;
        // updates always target every instance through the provider's ComponentName.
        WidgetUpdateService.refresh(context);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_OPTIONS_CHANGED broadcast when
     * this widget has been placed in a particular widget category or the widget's size
     * has changed. This method will only be called when the AppWidget instance is first running,
     * after the <code>onUpdate</code> callback method. It will not be re-called when
     * the orientation changes unless you are running on {@link android.os.Build.VERSION_CODES#JELLY_BEAN_MR1} and higher,
     * or unless the app supports new screen size buckets.
     * <p>
     * The default implementation does nothing. This avoids breaking existing widgets.
     *
     * @param context          The context
     * @param appWidgetManager A {@link AppWidgetManager} object you can call {@link
     *                         AppWidgetManager#updateAppWidget} on.
     * @param appWidgetId      The appWidgetId for which an update is needed. Note that this
     *                         may be all of the AppWidget instances for this provider, or just
     *                         a subset of them.
     * @param newOptions       The widget's options, including widget category and sizes buckets.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

    }

    /**
     * Called in response to the ACTION_APPWIDGET_ENABLED broadcast when the a AppWidget
     * for this provider is instantiated.  Override
     * this method if you need to perform any special initialization.
     * <p/>
     * {@more}
     *
     * @param context The Context in which this receiver is running.
     */
    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added, before any refresh that the service triggers.
        WidgetUpdateService.start(context);
        WidgetLifecycle.enable(context);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_DISABLED broadcast when the last
     * AppWidget for this provider is deleted.  Override
     * this method if you need to clean up any extra state that was created by onEnabled.
     * <p/>
     * {@more}
     *
     * @param context The Context in which this receiver is running.
     */
    @Override
    public void onDisabled(Context context) {
        // Frees the cached bitmap once no instance is left. A later build recreates the bitmap and
        // its canvas lazily.
        releaseBitmap();
        WidgetLifecycle.disable(context);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_DELETED broadcast when one
     * or more AppWidget instances have been deleted.  Override
     * this method if you need to clean up any extra state that was associated
     * with the widget.
     * <p/>
     * {@more}
     *
     * @param context      The Context in which this receiver is running.
     * @param appWidgetIds The appWidgetIds for the AppWidget instances that were deleted.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        
    }

    /**
     * Set by the two battery refresh methods and read at draw time; a value of 0 or below hides
     * the battery text.
     */
    public static int batteryLevel;

    /**
     * 带电池电量的刷新方法
     * @param context 应用上下文
     * @param needContent 是否强制刷新天气
     * @param batteryLevel 电池电量
     */
    public static void refreshWithBattery(Context context, boolean needContent, int batteryLevel) {
        // The level is stored before building, because drawContent reads the static field rather
        // than a parameter.
        ClockWidgetProvider.batteryLevel = batteryLevel; // 更新电池电量
        // needContent is passed as forceRefresh, so true always starts refreshWeather no matter
        // whether the location changed.
        RemoteViews views = buildViews(context, needContent);
        updateWidget(context, views);
    }
    
    /**
     * 更新电池电量并刷新组件
     * @param context 应用上下文
     * @param batteryLevel 电池电量
     */
    public static void refreshBattery(Context context, int batteryLevel) {
        ClockWidgetProvider.batteryLevel = batteryLevel; // 更新电池电量
        // Unlike refreshWithBattery, weather is forced only when the configured location differs
        // from lastLocation.
        RemoteViews views = buildViewsForLocation(context);
        updateWidget(context, views);
    }

    /**
     * 刷新组件视图
     */
    public static void refreshWidget(Context context) {
        RemoteViews views = buildViewsForLocation(context);
        updateWidget(context, views);
    }
    
    /** 释放缓存的位图资源 */
    private static void releaseBitmap() {
        // A bitmap that is already recycled is not recycled again. Its reference is then left as
        // it is, and drawWidgetBitmap will try to reuse it.
        if (widgetBitmap != null && !widgetBitmap.isRecycled()) {
            widgetBitmap.recycle();
            widgetBitmap = null;
        }
        if (widgetCanvas != null) {
            // Cleared even when the bitmap was not, so the next draw binds a new canvas to
            // whatever bitmap is current.
            widgetCanvas = null;
        }
    }
    
    /** 使用位图渲染生成视图 */
    private static RemoteViews buildViews(Context context, boolean forceRefresh) {
        // 创建视图
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);

        // 更新时间和日期格式
        updateFormats(context, forceRefresh);

        // 使用Bitmap绘制widget内容
        views.setImageViewBitmap(R.id.widget, drawWidgetBitmap(context));
        
        // 检查并设置点击意图，避免重复创建
        if (!clickIntentReady) {
            // Fetched only on the first build; later builds reuse the same PendingIntent.
            clickIntent = ClockLauncher.getPendingIntent(context);
            clickIntentReady = true;
        }
        
        if (clickIntent != null) {
            // Both clock views share one launcher intent, so tapping either part of the clock
            // opens the same target.
            views.setOnClickPendingIntent(R.id.widget_clock, clickIntent);
            views.setOnClickPendingIntent(R.id.widget_clock1, clickIntent);
        }
        
        // 添加天气点击事件
        views.setOnClickPendingIntent(R.id.widget_weather, createClickIntent(context));
        
        // The returned views hold the shared bitmap itself; a later draw changes the pixels that
        // these views point to.
        return views;
    }
    
    /** 构建视图，位置变化时强制刷新天气 */
    private static RemoteViews buildViewsForLocation(Context context) {
        RemoteViews views = null;
        // The stored location id is resolved to a location string. An empty result means no
        // location is set, and refreshWeather then falls back to a device-location lookup.
        String locationId = WeatherSettings.getLocationId(context.getContentResolver());
        String location = WeatherLocationPreference.getLocation(locationId);
        // Both empty means nothing is configured now or before, so no forced refresh. Otherwise a
        // difference between location and lastLocation is treated as a location change.
        if (TextUtils.isEmpty(location) && TextUtils.isEmpty(lastLocation)) {
            // 无需更新处理
            views = buildViews(context, false);
        } else {
            // 位置变化时强制从网络更新
            if (!lastLocation.equals(location)) {
                // Stored before building, so the nested buildViewsForLocation call made inside
                // refreshWeather sees no change and does not force a second refresh.
                lastLocation = location;
                views = buildViews(context, true);
            } else {
                views = buildViews(context, false);
            }
        }
        return views;
    }
    
    /** 更新时间和日期格式 */
    private static void updateFormats(Context context, Boolean refresh) {
        // Follows the system 12/24-hour setting: "HH" gives 00-23, "hh" gives 01-12, and the AM/PM
        // marker is drawn only in 12-hour mode.
        boolean is24Hour = DateFormat.is24HourFormat(context);
        if (is24Hour) {
            ClockFormatter.getInstance().setTimeFormat("HH", "mm");
            is12HourFormat = false;
        } else {
            ClockFormatter.getInstance().setTimeFormat("hh", "mm");
            is12HourFormat = true;
        }
        
        // Only country CN gets the month and day patterns with 月/日 suffixes and the full weekday
        // name ("EEEE"). Other countries get an abbreviated month and weekday ("MMM", "EEE").
        if (Locale.getDefault().getCountry().equals("CN")) {
            ClockFormatter.getInstance().setDateFormat("MM月", "dd日", "yyyy");
            ClockFormatter.getInstance().setWeekFormat("EEEE", Locale.getDefault());
        } else {
            ClockFormatter.getInstance().setDateFormat("MMM", "dd", "yyyy");
            ClockFormatter.getInstance().setWeekFormat("EEE", Locale.getDefault());
        }
        
        // Formats are set before update, so the getters called later in drawContent return text in
        // the current patterns.
        ClockFormatter.getInstance().update(context);
        
        // A fetch starts either on a forced refresh or when no weather is stored and no fetch has
        // been tried (state UNKOWN). After a FAILED or NOPROVIDER result, only a forced refresh
        // retries.
        if ((WeatherManager.getInstance(context).getCurrentWeather() == null && state == UpdateState.UNKOWN) || refresh) {
            refreshWeather(context);
        }
    }
    
    /** 使用Canvas绘制widget内容 */
    private static Bitmap drawWidgetBitmap(Context context) {
        // 复用Bitmap避免频繁创建
        if (widgetBitmap == null) {
            // Size is the content box plus padding on each side. With contentWidth 780 and 8dp at
            // 3x density (24px), the bitmap is 828 pixels wide.
            widgetBitmap = Bitmap.createBitmap(contentWidth + padding * 2, contentHeight + padding * 2, Bitmap.Config.ARGB_8888);
        }
        // 创建Canvas绘图对象
        if (widgetCanvas == null) {
            // Created after the bitmap so it always has a bitmap to bind to.
            widgetCanvas = new Canvas(widgetBitmap);
        }

        // 清空之前的内容
        widgetBitmap.eraseColor(Color.TRANSPARENT);

        // 在 Canvas 上绘制内容
        drawContent(context);
        
        return widgetBitmap;
    }

    /**
     * 在 Canvas 上绘制具体内容
     */
    private static void drawContent(Context context) {
        final String localeCountry = Locale.getDefault().getCountry();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The background is decoded again on every draw. The scale of 1 keeps its own pixel size,
        // so w and h are the drawable's size, not the content box.
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_1);
        Bitmap resizedBitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(1.0f, 1.0f);
        resizedBitmap = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
        int w = resizedBitmap.getWidth();
        int h = resizedBitmap.getHeight();

        // 计算背景位置，考虑padding偏移
        int bgX = padding + (contentWidth - w) / 2;
        int bgY = padding + (contentHeight - h) / 2;

        // 计算widget内容中心点
        int centerX = padding + contentWidth / 2;
        int centerY = padding + contentHeight / 2;

        // The background is drawn first so that all text and the icon are painted over it.
        widgetCanvas.drawBitmap(resizedBitmap, bgX, bgY, paint);
        
        // 获取文字内容
        String amPm = ClockFormatter.getInstance().getAmPm();
        String hour = ClockFormatter.getInstance().getHour();
        final String minute = ClockFormatter.getInstance().getMinute();
        ClockFormatter.getInstance().getDate();
        final String month = ClockFormatter.getInstance().getMonth();
        final String year = ClockFormatter.getInstance().getYear();
        final String day = ClockFormatter.getInstance().getWeekday();
        Rect bounds = new Rect();
        
        // 绘制时间文字 - 小时:分钟
        if (!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(minute)) {
            // 绘制小时
            Typeface hourFont = FontCache.getTypeface(context,context.getResources().getString(R.string.hour_font_type));
            paint.setTypeface(hourFont);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.hour_font_size));
            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(hour, 0, hour.length(), bounds);
            // Each element is placed at a fixed percentage of the background's size, offset by its
            // corner, using integer maths. With w=600 the hour is centred at 414+bgX; with h=400
            // its baseline is at 120+bgY.
            int x = w * 69 / 100 + bgX;
            int y = h * 30 / 100 + bgY;
            widgetCanvas.drawText(hour, x, y, paint);
            
            // 绘制分钟
            Typeface minFont = FontCache.getTypeface(context,context.getResources().getString(R.string.min_font_type));
            paint.setTypeface(minFont);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.min_font_size));
            paint.setColor(context.getResources().getColor(R.color.min_font_color));
            paint.getTextBounds(minute, 0, minute.length(), bounds);
            // The minutes sit lower left, at 30% across and 80% down. The hour is drawn upper
            // right, so the two do not share a line.
            x = w * 30 / 100 + bgX;
            y = h * 80 / 100 + bgY;
            widgetCanvas.drawText(minute, x, y, paint);
        }
        
        // 绘制AM/PM标识（如果需要）
        if (is12HourFormat) {
            if (!TextUtils.isEmpty(amPm)) {
                amPm = amPm.toUpperCase();
                Typeface amPmFont = FontCache.getTypeface(context,context.getResources().getString(R.string.pm_font_type));
                paint.setTypeface(amPmFont);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(context.getResources().getDimension(R.dimen.pm_font_size));
                paint.setColor(context.getResources().getColor(R.color.pm_font_color));
                paint.getTextBounds(amPm, 0, amPm.length(), bounds);
                int x = w * 73 / 100 + bgX;
                int y = h * 83 / 100 + bgY;

                // Drawn at -45 degrees around its own anchor point, so the marker is tilted while
                // staying at the computed spot.
                drawRotatedText(widgetCanvas, amPm, x, y, paint, -45);
            }
        }
        
        // 绘制周几
        if (!TextUtils.isEmpty(day)) {
            Typeface dayFont = FontCache.getTypeface(context, context.getResources().getString(R.string.week_font_type));
            paint.setTypeface(dayFont);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.week_font_size));
            paint.setColor(context.getResources().getColor(R.color.week_font_color));
            paint.getTextBounds(day, 0, day.length(), bounds);
            // Weekday sits between the hour and the date columns, at 47% across and 35% down.
            int x = w * 47 / 100 + bgX;
            int y = h * 35 / 100 + bgY;
            widgetCanvas.drawText(day, x, y, paint);
        }
        if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(year)) {
            // The CN branch uses a new Paint with the default typeface, since the custom date font
            // may lack CJK glyphs. Its rows are 5% lower (20% and 35%) than in the other branch
            // (15% and 30%).
            if (localeCountry.equals("CN")) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size));
                paint.setColor(context.getResources().getColor(R.color.date_font_color));
                String str = month;
                paint.getTextBounds(str, 0, str.length(), bounds);
                int x = w * 10 / 100 + bgX;
                int y = h * 20 / 100 + bgY;
                widgetCanvas.drawText(str, x, y, paint);
                str = year;
                paint.getTextBounds(str, 0, str.length(), bounds);
                x = w * 10 / 100 + bgX;
                y = h * 35 / 100 + bgY;
                widgetCanvas.drawText(str, x, y, paint);
            } else {
                Typeface dateFont = FontCache.getTypeface(context, context.getResources().getString(R.string.date_font_type));
                paint.setTypeface(dateFont);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size));
                paint.setColor(context.getResources().getColor(R.color.date_font_color));
                String str = month;
                paint.getTextBounds(str, 0, str.length(), bounds);
                int x = w * 10 / 100 + bgX;
                int y = h * 15 / 100 + bgY;
                widgetCanvas.drawText(str, x, y, paint);
                str = year;
                paint.getTextBounds(str, 0, str.length(), bounds);
                x = w * 10 / 100 + bgX;
                y = h * 30 / 100 + bgY;
                widgetCanvas.drawText(str, x, y, paint);
            }
        }

        // Zero or negative hides the battery text. This also covers the field's default of 0
        // before any battery refresh has run.
        final int batteryPct = batteryLevel;
        if (batteryPct > 0) {
            String battery = batteryPct + "%";
            Typeface batteryFont = FontCache.getTypeface(context,context.getResources().getString(R.string.battery_font_type));
            paint.setTypeface(batteryFont);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.battery_font_size));
            paint.setColor(context.getResources().getColor(R.color.battery_font_color));
            paint.getTextBounds(battery, 0, battery.length(), bounds);
            int x = w * 35 / 100 + bgX;
            // Adding the text height moves the baseline down, so the top of the text, not its
            // baseline, sits near 13% of the height.
            int y = h * 13 / 100 + bgY + bounds.height();

            drawRotatedText(widgetCanvas, battery, x, y, paint, -45);
        }

        CurrentWeather weather = WeatherManager.getInstance(context).getCurrentWeather();
        if (weather != null) {
            // The icon resource is picked from both the condition text and the numeric weather id
            // reported for the current condition.
            final int iconId = WeatherIcons.getIcon(weather.weather.currentCondition.getCondition(), weather.weather.currentCondition.getWeatherId());
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);

            int iconW = icon.getWidth();
            int iconH = icon.getHeight();

            matrix = new Matrix();
            // The icon is shrunk to 40% of its decoded size. Its top-left corner is placed at
            // 85%/65%, so the icon extends right and down from that point.
            matrix.postScale(0.4f, 0.4f);
            resizedBitmap = Bitmap.createBitmap(icon, 0, 0, iconW, iconH, matrix, true);

            int x = w * 85 / 100 + bgX;
            int y = h * 65 / 100 + bgY;
            widgetCanvas.drawBitmap(resizedBitmap, x, y, paint);


            String tempUnit = WeatherSettings.getTempUnit(context.getContentResolver());
            WeatherSettings.getLocationId(context.getContentResolver());
            int tempValue;
            // The temperature is cut to a whole number before conversion. convertTemp is told
            // whether the chosen unit equals celsiusUnit, and the text is built with that unit,
            // for example 72°F.
            tempValue = (int) weather.weather.temperature.getTemp();
            tempValue = WeatherSettings.convertTemp(tempValue, tempUnit.equals(celsiusUnit));

            String tempText = tempValue + "°" + tempUnit;
            if (!TextUtils.isEmpty(tempText)) {
                Typeface tempFont = FontCache.getTypeface(context,context.getResources().getString(R.string.temp_font_type));
                paint.setTypeface(tempFont);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(context.getResources().getDimension(R.dimen.temp_font_size));
                paint.setColor(context.getResources().getColor(R.color.temp_font_color));
                paint.getTextBounds(tempText, 0, tempText.length(), bounds);
                x = w * 55 / 100 + bgX;
                y = h * 70 / 100 + bgY;
                widgetCanvas.drawText(tempText, x, y, paint);
            }
        } else {
            String loading = "";
            
            Typeface loadingFont = FontCache.getTypeface(context,context.getResources().getString(R.string.loading_font_type));
            paint.setTypeface(loadingFont);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.loading_font_size));
            paint.setColor(context.getResources().getColor(R.color.loading_font_color));

            // 根据更新状态选择提示文字
            if (state == UpdateState.FAILED || state == UpdateState.UNKOWN) {
                loading = context.getResources().getString(R.string.weather_no_data_1);
            } else if (state == UpdateState.LOADDING) {
                loading = context.getResources().getString(R.string.text_loading);
            } else if (state == UpdateState.NOPROVIDER) {
                loading = context.getResources().getString(R.string.weather_no_location);
            }
            
            paint.getTextBounds(loading, 0, loading.length(), bounds);
            int x = w * 55 / 100 + bgX;
            int y = h * 70 / 100 + bgY;
            // Placeholder text takes the temperature's position, so only one of the two ever
            // shows.
            widgetCanvas.drawText(loading, x, y, paint);
        }
    }
    
    /** 发起天气更新请求 */
    public static void refreshWeather(Context context) {
        // Entering LOADDING first also keeps the nested build below from starting another fetch,
        // because updateFormats then sees a state other than UNKOWN, and this guard rejects
        // re-entry.
        if (state != UpdateState.LOADDING) {
            state = UpdateState.LOADDING;
            // The loading text is shown at once, before any network or location work begins.
            updateWidget(context, buildViewsForLocation(context));
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String locationId = WeatherSettings.getLocationId(context.getContentResolver());
            String loc = WeatherLocationPreference.getLocation(locationId);
            // With no configured location, the device location is used through the client's city
            // search. The CityCallback receives the result, so the state stays LOADDING until
            // outside code changes it.
            if (TextUtils.isEmpty(loc)) {
                String locationProvider = WeatherSettings.getLocationProvider(context);
                if (locationProvider == null) {
                    // No location provider means neither a location nor a fallback exists, so the
                    // state is set to NOPROVIDER and the widget is redrawn to show the matching
                    // text.
                    state = UpdateState.NOPROVIDER;
                    buildViewsForLocation(context);
                    refreshWidget(context);
                    return;
                }
                WeatherClient client = WeatherManager.getInstance(context).getClient();
                if (client != null) {
                    try {
                        client.searchCityByLocation(WeatherClient.createDefaultCriteria(), new CityCallback(context));
                    } catch (LocationProviderNotFoundException | SecurityException e) {
                        // A missing provider or a denied location permission both end the attempt
                        // as FAILED.
                        state = UpdateState.FAILED;
                        updateWidget(context, buildViewsForLocation(context));
                    }
                } else {
                    state = UpdateState.FAILED;
                    updateWidget(context, buildViewsForLocation(context));
                }
            } else {
                // A configured location is passed straight to the network request; the state stays
                // LOADDING until the callbacks report back.
                fetchWeather(context, loc);
            }
        }
    }
    
    /** 通过网络获取天气数据 */
    private static void fetchWeather(Context context, String loc) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        WeatherClient client = WeatherManager.getInstance(context).getClient();
        if (client == null) {
            // Without a client nothing can be requested, so the state is set to FAILED to show the
            // no-data text.
            state = UpdateState.FAILED;
            updateWidget(context, buildViewsForLocation(context));
            return;
        }
        WeatherConfig config = WeatherManager.getInstance(context).getConfig();
        config.ApiKey = "YOUR_API_KEY";
        sp.getString(context.getString(R.string.pref_key_temp_unit), fahrenheitUnit);
        // Up to 3 results and 3 forecast days are requested. The config is pushed to the client
        // before the requests are built, so both requests use it.
        config.maxResult = 3;
        config.numDays = 3;
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
        client.updateWeatherConfig(config);
        WeatherRequest request = new WeatherRequest(loc);
        // Current conditions and the forecast are requested separately for the same location, and
        // each is handled by its own callback.
        client.getCurrentCondition(request, new CurrentWeatherCallback(context));
        client.getForecastWeather(request, new ForecastCallback(context));
    }

    /**
     * 更新主屏幕组件视图
     */
    private static void updateWidget(Context context, RemoteViews views) {
        ComponentName compName = new ComponentName(context, ClockWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Keyed by the provider's ComponentName, so every placed instance receives the same views.
        manager.updateAppWidget(compName, views);
    }
    
    private static PendingIntent createClickIntent(Context context) {
        Intent intent = new Intent(context, WeatherActivity.class);
        // A new intent that opens WeatherActivity is created on each build and attached to the
        // weather area.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * 辅助方法：在 Canvas 上绘制旋转文本
     * @param canvas 绘图画布
     * @param text 要绘制的文本
     * @param x 文本绘制X坐标
     * @param y 文本绘制Y坐标
     * @param paint 绘图画笔
     * @param angle 旋转角度
     */
    static void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        // 如果有旋转角度，先旋转画布，然后绘制文字，最后转回画布，否则直接绘制文字
        if (angle != 0) {
            // Rotates the shared canvas around the text anchor, so the text turns in place instead
            // of around the bitmap's corner.
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(text, x, y, paint);

        // 将画布转回旋转前的角度
        if (angle != 0) {
            // Undoing the rotation matters because widgetCanvas is reused: without it, every later
            // draw would stay tilted, and the tilt would add up across refreshes.
            canvas.rotate(-angle, x, y);
        }
    }

    /**
     * 更新状态枚举
     */
    public enum UpdateState {
        /**
         * UNKOWN is the starting state and, with no weather stored, causes a fetch. LOADDING
         * blocks new fetches while one is running; FAILED and NOPROVIDER only choose the
         * placeholder text.
         */
        UNKOWN,
        LOADDING,
        SUCESSED,
        FAILED,
        NOPROVIDER
    }
}
