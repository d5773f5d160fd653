/*
 * Draws a live sound-level watermark over the camera preview: decibel readings, elapsed time, date
 * and time, a location line, a warning banner and a spectrum strip, all inside one of several
 * inflated layouts. inflateLayout must run first, because it binds every lateinit view that the
 * other methods touch. applySettings then sets which elements are visible. Readings arrive two
 * ways: resume starts a 200 ms self-posting loop that reads static fields of RecorderService, and
 * stop ends it, while updateValues pushes caller-supplied values once. applyRotation moves the
 * corner groups and the spectrum with pivots, translations and a view rotation, and several
 * methods re-run it on the next pre-draw after text changes resize a group. captureBitmap renders
 * the whole overlay into a rotated, optionally flipped bitmap.
 */
package cn.fenvaro.tools.soundmeter.camera.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Layout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService
import cn.fenvaro.tools.soundmeter.views.CameraVolumeSpectrumView

import fenvaro.app.tools.soundmeter.noisedetector.R

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.abs

import utils.DisplayUtils
import utils.TimeUtils

/**
 * The inflated watermark layout is attached as a child of this frame, and every lookup below
 * searches that subtree.
 */
class WaterMarkView : FrameLayout {
    private val context: Context
    /**
     * Bound to the main looper, so the posted updateDisplay calls run on the UI thread and may
     * touch views.
     */
    private val handler: Handler
    /**
     * This and the other lateinit view fields are assigned only in inflateLayout; touching them
     * before it runs throws UninitializedPropertyAccessException.
     */
    private lateinit var currentDbView: TextView
    private lateinit var dbView: TextView
    private lateinit var durationView: TextView
    private lateinit var warningLayout: LinearLayout
    private lateinit var avgDbView: TextView
    private lateinit var avgDbLabel: TextView
    private lateinit var minDbView: TextView
    private lateinit var minDbLabel: TextView
    private lateinit var maxDbView: TextView
    private lateinit var maxDbLabel: TextView
    private lateinit var timeView: TextView
    private lateinit var soundMeterView: TextView
    private lateinit var locationView: TextView
    private lateinit var locationIcon: ImageView
    private lateinit var locationIconShow: ImageView
    private lateinit var spectrumView: CameraVolumeSpectrumView
    /**
     * Set only through setWaterMarkViewClickListener; a location tap before that throws, because
     * the field is lateinit.
     */
    private lateinit var clickListener: OnWaterMarkClickListener
    /**
     * Holds the value returned by inflate with attachToRoot true, which is this view itself, so
     * applyRotation searches this view's tree.
     */
    private lateinit var rootView: View

    /**
     * Checked by each queued updateDisplay callback; stop sets it and resume clears it.
     */
    private var stopped = false

    /**
     * Set by inflateLayout; in applyRotation, styles 1 and 2 choose a different spectrum slot from
     * all other styles.
     */
    private var layoutStyle: Int = 1
    /**
     * Style codes passed to formatDate and formatTime, stored by applySettings.
     */
    private var dateStyle = 0
    private var timeStyle = 0

    /**
     * Edge distance in pixels from a dimension resource, passed as deltaFromEdge for the corner
     * and location groups; the spectrum uses 0 instead.
     */
    private var margin: Float

    /**
     * Last string given to setLocation; while it is null or empty, the tappable location icon is
     * shown instead of text.
     */
    private var location: String? = ""
    /**
     * Receives each intermediate bitmap in captureBitmap and ends up holding the returned bitmap.
     */
    private var snapshot: Bitmap? = null
    private var showCurrentDb = true
    private var showAvgDb = true
    private var showDuration = true
    private var showDate = true
    private var showTime = true
    private var showLocation = true
    private var showSpectrum = true
    /**
     * Last angle laid out by applyRotation; it starts at 0, meaning no rotation, and deferred
     * re-layouts reuse it.
     */
    private var lastRotation = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
        this.handler = Handler(context.mainLooper)
        // Resolved to pixels once at construction, so a later configuration change does not alter
        // it.
        this.margin = context.resources.getDimension(R.dimen.watermark_margin)
    }

    /**
     * Refreshes every visible element from RecorderService and then posts itself again after 200
     * ms, so one call keeps the display ticking until stop. Elements that are INVISIBLE or GONE
     * are skipped, which means hiding a field in applySettings also freezes its text.
     */
    private fun updateDisplay() {
        // timeView is made INVISIBLE by applySettings when both flags are off, so a visible view
        // always gets one of the three branches.
        if (timeView.visibility == VISIBLE) {
            if (showDate) {
                if (showTime) {
                    timeView.text = formatDate(dateStyle) + "  " + formatTime(timeStyle)
                } else {
                    timeView.text = formatDate(dateStyle)
                }
            } else if (showTime) {
                timeView.text = formatTime(timeStyle)
            }
        }
        // A state of 0 is shown as "--" placeholders and a zero duration; any other state shows
        // readings, and the spectrum advances only when the state is exactly 1.
        if (RecorderService.state != 0) {
            if (durationView.visibility == VISIBLE) {
                // Integer division drops the partial second, for example 65 400 ms elapsed becomes
                // 65.
                val seconds = (RecorderService.elapsedTime / 1000).toInt()
                durationView.text = TimeUtils.format(seconds)
            }
            if (currentDbView.visibility == VISIBLE) {
                // toInt truncates toward zero, so 63.8 dB is shown as "63"; the average, minimum
                // and maximum below use the same rule.
                currentDbView.text = String.format("%d", RecorderService.currentDb.toInt())
            }
            if (avgDbView.visibility == VISIBLE) {
                avgDbView.text = String.format("%d", RecorderService.avgDb.toInt())
            }
            if (minDbView.visibility == VISIBLE) {
                minDbView.text = String.format("%d", RecorderService.minDb.toInt())
            }
            if (maxDbView.visibility == VISIBLE) {
                maxDbView.text = String.format("%d", RecorderService.maxDb.toInt())
            }
            // Errors from the spectrum, including OutOfMemoryError, are only logged, so the rest
            // of this method and the re-post below still run.
            try {
                if (spectrumView.visibility == VISIBLE && RecorderService.state == 1) {
                    // Dividing by 120 scales the level into the fraction passed to the spectrum,
                    // for example 60 dB becomes 0.5.
                    spectrumView.appendAmplitude(RecorderService.currentDb / 120)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } catch (error: OutOfMemoryError) {
                error.printStackTrace()
            }
        } else {
            if (currentDbView.visibility == VISIBLE) {
                currentDbView.text = "--"
            }
            if (avgDbView.visibility == VISIBLE) {
                avgDbView.text = "--"
            }
            if (minDbView.visibility == VISIBLE) {
                minDbView.text = "--"
            }
            if (maxDbView.visibility == VISIBLE) {
                maxDbView.text = "--"
            }
            if (durationView.visibility == VISIBLE) {
                durationView.text = TimeUtils.format(0)
            }
            // Clears the spectrum whether it is visible or not, so it starts empty when a
            // recording begins.
            spectrumView.resetPoints()
        }
        // Preferences are read on every tick, so a changed threshold or warning switch takes
        // effect within one cycle.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean("isEnableWarning", true)) {
            // The banner shows only when the level is strictly above the "vibrate" threshold, with
            // a default of 90: 90.0 keeps it hidden and 90.1 shows it.
            if (RecorderService.currentDb > preferences.getFloat("vibrate", 90f)) {
                if (warningLayout.visibility == GONE) {
                    warningLayout.visibility = VISIBLE
                }
            } else {
                if (warningLayout.visibility == VISIBLE) {
                    warningLayout.visibility = GONE
                }
            }
        } else {
            if (warningLayout.visibility == VISIBLE) {
                warningLayout.visibility = GONE
            }
        }
        // The stopped check covers a callback that is already running when stop is called; stop
        // also removes any callback still queued.
        handler.postDelayed({
            if (!stopped) {
                updateDisplay()
            }
        }, 200)
    }

    private fun formatTime(style: Int): String {
        // Style 0 is 24-hour. Any other style is 12-hour with the AM/PM marker.
        val timeMask = if (style == 0) {
            "HH:mm:ss"
        } else {
            "hh:mm:ss a"
        }
        // A new formatter is built on each call, with the default locale and time zone, so the
        // AM/PM marker text follows the locale.
        val time = Date(System.currentTimeMillis())
        @SuppressLint("SimpleDateFormat") val formatter = SimpleDateFormat(timeMask)
        return formatter.format(time)
    }

    private fun formatDate(style: Int): String {
        // Style 0 puts the two-digit year first, style 1 the month first, and any other value the
        // day first.
        val dateFormat = when (style) {
            0 -> SimpleDateFormat("yy/MM/dd")
            1 -> SimpleDateFormat("MM/dd/yy")
            else -> SimpleDateFormat("dd/MM/yy")
        }
        return dateFormat.format(Date(System.currentTimeMillis()))
    }

    /**
     * Uses locationView's paint so that sizes match the rendered location text; the result is the
     * height of the tight glyph bounds, not the line height.
     */
    private fun measureTextHeight(text: String): Float {
        val rectText = Rect()
        locationView.paint.getTextBounds(text, 0, text.length, rectText)
        return rectText.height().toFloat()
    }

    /**
     * Returns the advance width of the text in locationView's paint, which is used to place the
     * small location icon.
     */
    private fun measureTextWidth(text: String): Float {
        return locationView.paint.measureText(text)
    }

    /**
     * Returns a new bitmap; for 90 or 270 degrees its width and height are swapped, and filtering
     * is on.
     */
    private fun rotateBitmap(bitmap: Bitmap, rotationAngle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotationAngle.toFloat())
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
    }

    // pos selects the anchor slot: 321..324 are the four corner groups, 325 the bottom center group
    private fun alignView(
        view: View, width: Int, height: Int, pos: Int,
        rotation: Int, viewRotation: Int, deltaFromEdge: Float
    ) {
        // Sets translations, and for turned angles also pivots, so the view lands in its slot
        // after the rotation at the end of this method. Here getWidth() and getHeight() are this
        // container's size, while width and height are the moved view's size. Angle 0 clears the
        // translations but keeps pivots, and angles other than 0, 90, 180 and 270 leave the
        // translation untouched.
        when (rotation) {
            0 -> {
                view.translationX = 0f
                view.translationY = 0f
            }
            90 -> {
                // At 90 every slot pivots on the top-left corner, so rotating by -90 swings the
                // view up out of its own box, and the translations below bring it back.
                view.pivotX = 0f
                view.pivotY = 0f
                when (pos) {
                    321 -> {
                        view.translationX = 0f
                        view.translationY = getHeight() - 2 * deltaFromEdge
                    }
                    322 -> {
                        view.translationX = -(getWidth() - 2 * deltaFromEdge - width)
                        view.translationY = width.toFloat()
                    }
                    323 -> {
                        view.translationX = getWidth() - 2 * deltaFromEdge - height
                        view.translationY = height.toFloat()
                    }
                    324 -> {
                        view.translationX = (width - height).toFloat()
                        view.translationY = -(getHeight() - width - height - 2 * deltaFromEdge)
                    }
                    // Worked case with a 1080x1920 container, a 400x100 group and a margin of 20:
                    // translationX = 540 - 20 + (200 - 100) = 620 and translationY = -(960 - 100 -
                    // 20 - 200) = -640. The halves use integer division.
                    325 -> {
                        view.translationX = getWidth() / 2 - deltaFromEdge + (width / 2 - height)
                        view.translationY =
                            -(getHeight() / 2 - height - deltaFromEdge - width / 2)
                    }
                    else -> {
                    }
                }
            }
            // Corner slots pivot on the bottom-right corner, and a 180-degree turn about that
            // point shifts the drawn box by its own width and height, which is why width * 2 and
            // height * 2 are subtracted.
            180 -> {
                when (pos) {
                    321 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = getWidth() - deltaFromEdge * 2 - width * 2
                        view.translationY =
                            getHeight() - height * 2 - deltaFromEdge * 2
                    }
                    322 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = -(getWidth() - deltaFromEdge * 2)
                        view.translationY =
                            getHeight() - height * 2 - deltaFromEdge * 2
                    }
                    323 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = getWidth() - deltaFromEdge * 2 - width * 2
                        view.translationY = -(getHeight() - deltaFromEdge * 2)
                    }
                    324 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = -(getWidth() - deltaFromEdge * 2)
                        view.translationY = -(getHeight() - deltaFromEdge * 2)
                    }
                    325 -> {
                        // A centre pivot leaves a 180-degree turn in place, so only a vertical
                        // move is needed and translationX is 0.
                        view.pivotX = (width / 2).toFloat()
                        view.pivotY = (height / 2).toFloat()
                        view.translationX = 0f
                        view.translationY = -(getHeight() - height - deltaFromEdge * 2)
                    }
                    else -> {
                    }
                }
            }
            // Here viewRotation is 90: corner slots pivot on the bottom-right corner and slot 325
            // on the top-left corner.
            270 -> {
                when (pos) {
                    321 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = getWidth() - deltaFromEdge * 2 - width - height
                        // The sign follows the aspect ratio: a 300x100 view gets +200 and a
                        // 100x300 view gets -200, while a square view gets 0.
                        if (width > height) {
                            view.translationY = abs(width - height).toFloat()
                        } else {
                            view.translationY = -abs(width - height).toFloat()
                        }
                    }
                    323 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = -width.toFloat()
                        view.translationY = -(getHeight() - deltaFromEdge * 2 - width)
                    }
                    322 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = -height.toFloat()
                        view.translationY = getHeight() - height - deltaFromEdge * 2
                    }
                    324 -> {
                        view.pivotX = width.toFloat()
                        view.pivotY = height.toFloat()
                        view.translationX = -(getWidth() - deltaFromEdge * 2)
                        view.translationY = 0f
                    }
                    325 -> {
                        view.pivotX = 0f
                        view.pivotY = 0f
                        // With the same 1080x1920 container, 400x100 group and margin of 20:
                        // translationX = -(540 - 20 - 200 - 100) = -220 and translationY = -(960 -
                        // 100 - 20 + 200) = -1040.
                        view.translationX =
                            -(getWidth() / 2 - deltaFromEdge - width / 2 - height)
                        view.translationY =
                            -(getHeight() / 2 - height - deltaFromEdge + width / 2)
                    }
                    else -> {
                    }
                }
            }
        }
        // viewRotation is the view rotation from applyRotation (-90 for 90, 90 for 270, otherwise
        // unchanged). It turns about whichever pivot the branch above set.
        view.rotation = viewRotation.toFloat()
    }

    /**
     * Order matters here: stopped is cleared before updateDisplay starts the loop, and
     * updateDisplay fills the fields before the view is made visible. clearAnimation cancels any
     * animation still running on this view.
     */
    fun resume() {
        stopped = false
        // The spectrum is brought back only if the settings allow it, since applySettings sets it
        // to GONE when disabled.
        if (showSpectrum) {
            if (spectrumView.visibility == GONE) {
                spectrumView.visibility = VISIBLE
            }
        }
        updateDisplay()
        clearAnimation()
        if (visibility == GONE) {
            visibility = VISIBLE
        }
    }

    /**
     * Stores the display flags and sets visibility from them. Hidden readings become INVISIBLE, so
     * they keep their space and the groups keep their size, but the spectrum becomes GONE. When
     * needRefresh is set, the rotation is re-applied on the next pre-draw.
     */
    fun applySettings(
        showCurrentDb: Boolean,
        showAvgDb: Boolean,
        showDuration: Boolean,
        showDate: Boolean,
        dateStyle: Int,
        showTime: Boolean,
        timeStyle: Int,
        showLocation: Boolean,
        showSpectrum: Boolean,
        location: String?,
        needRefresh: Boolean
    ) {
        this.showCurrentDb = showCurrentDb
        this.showAvgDb = showAvgDb
        this.showDuration = showDuration
        this.showDate = showDate
        this.dateStyle = dateStyle
        this.showTime = showTime
        this.timeStyle = timeStyle
        this.showLocation = showLocation
        this.showSpectrum = showSpectrum
        currentDbView.visibility = if (showCurrentDb) VISIBLE else INVISIBLE
        dbView.visibility = if (showCurrentDb) VISIBLE else INVISIBLE
        avgDbView.visibility = if (showAvgDb) VISIBLE else INVISIBLE
        avgDbLabel.visibility = if (showAvgDb) VISIBLE else INVISIBLE
        // The minimum and maximum fields have no flag of their own and follow showAvgDb.
        minDbView.visibility = if (showAvgDb) VISIBLE else INVISIBLE
        minDbLabel.visibility = if (showAvgDb) VISIBLE else INVISIBLE
        maxDbView.visibility = if (showAvgDb) VISIBLE else INVISIBLE
        maxDbLabel.visibility = if (showAvgDb) VISIBLE else INVISIBLE
        durationView.visibility = if (showDuration) VISIBLE else INVISIBLE
        timeView.visibility = if (showTime || showDate) VISIBLE else INVISIBLE
        if (timeView.visibility == VISIBLE) {
            if (showDate) {
                if (showTime) {
                    timeView.text = formatDate(dateStyle) + "  " + formatTime(timeStyle)
                } else {
                    timeView.text = formatDate(dateStyle)
                }
            } else if (showTime) {
                timeView.text = formatTime(timeStyle)
            }
        }
        // GONE removes the spectrum's space; resume makes it visible again only when showSpectrum
        // is true.
        spectrumView.visibility = if (showSpectrum) VISIBLE else GONE
        if (showLocation) {
            // For null or empty text, setLocation only stores the value, so the icon is forced
            // visible here even if it was hidden before.
            setLocation(location, needRefresh)
            // Without text the icon stands in for the location, also after it was hidden.
            if (TextUtils.isEmpty(location)) {
                locationIcon.visibility = VISIBLE
            }
        } else {
            // Turning location off hides the text and both icons; updateLocationIcon then leaves
            // their visibility alone.
            locationView.visibility = GONE
            locationIconShow.visibility = GONE
            locationIcon.visibility = GONE
        }
        // When setLocation will not schedule a re-layout, because there is no text or location is
        // off, the re-run is hooked to the first shown element in the order spectrum, time,
        // duration, max label, dB unit and app tag. Each listener removes itself and returns
        // false, which cancels that one draw so the next frame uses the new translations.
        if (needRefresh && (TextUtils.isEmpty(location) || !showLocation)) {
            if (showSpectrum) {
                spectrumView.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        spectrumView.viewTreeObserver.removeOnPreDrawListener(this)
                        applyRotation(lastRotation, true)
                        return false
                    }
                })
            } else {
                // Only showDate is tested here, so with the time shown but the date hidden the
                // hook moves on to durationView.
                if (showDate) {
                    timeView.viewTreeObserver.addOnPreDrawListener(object :
                        ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            timeView.viewTreeObserver.removeOnPreDrawListener(this)
                            applyRotation(lastRotation, true)
                            return false
                        }
                    })
                } else {
                    if (showDuration) {
                        durationView.viewTreeObserver.addOnPreDrawListener(object :
                            ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                durationView.viewTreeObserver.removeOnPreDrawListener(this)
                                applyRotation(lastRotation, true)
                                return false
                            }
                        })
                    } else {
                        if (showAvgDb) {
                            maxDbLabel.viewTreeObserver.addOnPreDrawListener(object :
                                ViewTreeObserver.OnPreDrawListener {
                                override fun onPreDraw(): Boolean {
                                    maxDbLabel.viewTreeObserver.removeOnPreDrawListener(this)
                                    applyRotation(lastRotation, true)
                                    return false
                                }
                            })
                        } else {
                            if (showCurrentDb) {
                                dbView.viewTreeObserver.addOnPreDrawListener(object :
                                    ViewTreeObserver.OnPreDrawListener {
                                    override fun onPreDraw(): Boolean {
                                        dbView.viewTreeObserver.removeOnPreDrawListener(this)
                                        applyRotation(lastRotation, true)
                                        return false
                                    }
                                })
                            } else {
                                soundMeterView.viewTreeObserver.addOnPreDrawListener(object :
                                    ViewTreeObserver.OnPreDrawListener {
                                    override fun onPreDraw(): Boolean {
                                        soundMeterView.viewTreeObserver.removeOnPreDrawListener(
                                            this
                                        )
                                        applyRotation(lastRotation, true)
                                        return false
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the icon to the loading drawable, hides the text and the small icon, and disables the
     * icon so taps do nothing until updateLocationIcon enables it again.
     */
    fun showLocationLoading() {
        locationIcon.setImageResource(R.drawable.anim_loading)
        if (locationView.visibility == VISIBLE) {
            locationView.visibility = GONE
        }
        if (locationIconShow.visibility == VISIBLE) {
            locationIconShow.visibility = GONE
        }
        locationIcon.visibility = VISIBLE
        if (locationIcon.isEnabled) {
            locationIcon.isEnabled = false
        }
    }

    /**
     * stop runs first so the update loop cannot overwrite the "--" placeholders written below.
     */
    fun resetValues() {
        stop()
        if (currentDbView.visibility == VISIBLE) {
            currentDbView.text = "--"
        }
        if (avgDbView.visibility == VISIBLE) {
            avgDbView.text = "--"
        }
        if (minDbView.visibility == VISIBLE) {
            minDbView.text = "--"
        }
        if (maxDbView.visibility == VISIBLE) {
            maxDbView.text = "--"
        }
        if (durationView.visibility == VISIBLE) {
            durationView.text = TimeUtils.format(0)
        }
        // Shorter placeholder text changes the group sizes that alignView reads, so a rotated
        // layout is recomputed on the next pre-draw.
        if (lastRotation != 0) {
            maxDbView.viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    maxDbView.viewTreeObserver.removeOnPreDrawListener(this)
                    applyRotation(lastRotation, true)
                    return false
                }
            })
        }
    }

    /**
     * Ends the loading state from showLocationLoading: it re-enables the icon, shows either the
     * icon or the text depending on whether a location is stored, and restores the normal icon
     * drawable.
     */
    fun updateLocationIcon() {
        if (!locationIcon.isEnabled) {
            locationIcon.isEnabled = true
        }
        if (showLocation) {
            if (TextUtils.isEmpty(location)) {
                locationIcon.visibility = VISIBLE
            } else {
                locationIcon.visibility = GONE
                if (locationView.visibility == GONE) {
                    locationView.visibility = VISIBLE
                }
                if (locationIconShow.visibility == GONE) {
                    locationIconShow.visibility = VISIBLE
                }
            }
        }
        locationIcon.setImageResource(R.drawable.ic_camera_location)
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post on this handler, which includes
     * the queued updateDisplay.
     */
    fun stop() {
        stopped = true
        handler.removeCallbacksAndMessages(null)
        spectrumView.resetPoints()
    }

    /**
     * Stores the string, and only non-empty text changes any views; null or empty leaves the
     * current views as they are. The small icon is sized to the text height and placed by the
     * width of the first line.
     */
    fun setLocation(locationStr: String?, needRefresh: Boolean) {
        location = locationStr
        if (!TextUtils.isEmpty(locationStr)) {
            if (showLocation) {
                if (locationView.visibility == GONE) {
                    locationView.visibility = VISIBLE
                }
                if (locationIconShow.visibility == GONE) {
                    locationIconShow.visibility = VISIBLE
                }
                if (locationIcon.visibility == VISIBLE) {
                    locationIcon.visibility = GONE
                }
            }
            if (locationStr != null) {
                // Text with an explicit line break is measured straight away from its first
                // segment; the single-line branch has to wait for layout before it can see
                // wrapping.
                if (locationStr.contains("\n")) {
                    locationView.text = locationStr
                    val firstLineLocation = locationStr.split("\n")[0]
                    val height = measureTextHeight(firstLineLocation).toInt()
                    val params: ConstraintLayout.LayoutParams =
                        locationIconShow.layoutParams as ConstraintLayout.LayoutParams
                    params.width = height
                    params.height = height
                    // This margin and the sizes below are raw pixels, since LayoutParams values
                    // are in pixels.
                    params.topMargin = 10
                    params.marginEnd = measureTextWidth(firstLineLocation).toInt()
                    locationIconShow.layoutParams = params
                    if (needRefresh) {
                        locationView.viewTreeObserver.addOnPreDrawListener(object :
                            ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                locationView.viewTreeObserver.removeOnPreDrawListener(this)
                                applyRotation(lastRotation, true)
                                return false
                            }
                        })
                    }
                } else {
                    locationView.text = "\u3000$locationStr"
                    // Registered even when needRefresh is false, because lineCount and layout are
                    // only valid once layout has run; only the rotation re-run depends on
                    // needRefresh.
                    locationView.viewTreeObserver
                        .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                val lineCount = locationView.lineCount
                                val params: ConstraintLayout.LayoutParams =
                                    locationIconShow.layoutParams as ConstraintLayout.LayoutParams
                                val height = measureTextHeight(locationStr).toInt()
                                params.height = height
                                params.width = height
                                params.topMargin = 10
                                params.marginEnd = if (lineCount > 1) {
                                    val layout: Layout = locationView.layout
                                    val firstLineLocation = locationView.text
                                        .toString()
                                        .substring(0, layout.getLineEnd(0))
                                    measureTextWidth(firstLineLocation).toInt() - measureTextWidth(
                                        "\u3000"
                                    ).toInt()
                                } else {
                                    measureTextWidth(locationStr).toInt()
                                }
                                locationIconShow.layoutParams = params
                                locationView.viewTreeObserver.removeOnPreDrawListener(this)
                                if (needRefresh) {
                                    applyRotation(lastRotation, true)
                                }
                                return false
                            }
                        })
                }
            }
        }
    }

    /**
     * With force set, a rotation of 0 returns at once, so forced re-runs from the pre-draw hooks
     * do nothing while unrotated. Without force, an unchanged angle is skipped, while a change
     * back to 0 proceeds and alignView clears the translations.
     */
    fun applyRotation(rotation: Int, force: Boolean) {
        if (force) {
            if (rotation == 0) {
                return
            }
        } else {
            if (rotation == lastRotation) {
                return
            }
        }
        if (rotation != lastRotation) {
            lastRotation = rotation
        }
        // For example 90 + 180 - 360 = -90 and 270 + 180 - 360 = 90.
        val viewRotation = if (rotation == 90 || rotation == 270) rotation + 180 - 360 else rotation
        var width = getWidth()
        var height = getHeight()
        // The spectrum spans the long side of the turned screen at half the short side: with a
        // 1080x1920 container it becomes 1920x540 at 90 or 270 and 1080x960 otherwise. The local
        // width and height keep these sizes for alignView, because the new params have not been
        // measured yet.
        when (rotation) {
            90, 270 -> {
                val spectrumLayoutParams: ViewGroup.LayoutParams = spectrumView.layoutParams
                spectrumLayoutParams.width = height
                spectrumLayoutParams.height = width / 2
                width = height
                height = spectrumLayoutParams.height
                spectrumView.layoutParams = spectrumLayoutParams
            }
            else -> {
                val spectrumLayoutParams: ViewGroup.LayoutParams = spectrumView.layoutParams
                spectrumLayoutParams.width = width
                spectrumLayoutParams.height = height / 2
                height = spectrumLayoutParams.height
                spectrumView.layoutParams = spectrumLayoutParams
            }
        }
        // The point history is cleared because the strip's size has just changed.
        spectrumView.resetPoints()
        // On tablets, styles 1 and 2 put the spectrum in slot 324 and other styles in 322; on
        // phones they use 323 and 321.
        if (DisplayUtils.isTablet(context)) {
            when (layoutStyle) {
                1, 2 ->         alignView(
                        spectrumView, width, height,
                        324,
                        rotation, viewRotation, 0f
                )
                else ->         alignView(
                        spectrumView, width, height,
                        322,
                        rotation, viewRotation, 0f
                )
            }
        } else {
            when (layoutStyle) {
                1, 2 ->         alignView(
                        spectrumView, width, height,
                        323,
                        rotation, viewRotation, 0f
                )
                else ->         alignView(
                        spectrumView, width, height,
                        321,
                        rotation, viewRotation, 0f
                )
            }
        }
        val topLeftView: View?
        val topRightView: View?
        val bottomLeftView: View?
        val bottomRightView: View?
        val locationGroup: View?
        if (DisplayUtils.isTablet(context)) {
            topLeftView = rootView.findViewById(R.id.water_mark_cl_end_top)
            topRightView = rootView.findViewById(R.id.water_mark_cl_start_top)
            bottomLeftView = rootView.findViewById(R.id.water_mark_cl_end_bottom)
            locationGroup = rootView.findViewById(R.id.water_mark_ll_bottom_center)
            bottomRightView = rootView.findViewById(R.id.water_mark_cl_start_bottom)
        } else {
            topLeftView = rootView.findViewById(R.id.water_mark_cl_start_top)
            topRightView = rootView.findViewById(R.id.water_mark_cl_end_top)
            bottomLeftView = rootView.findViewById(R.id.water_mark_cl_start_bottom)
            locationGroup = rootView.findViewById(R.id.water_mark_ll_bottom_center)
            bottomRightView = rootView.findViewById(R.id.water_mark_cl_end_bottom)
        }
        // Each group is moved only if it exists in the inflated layout, using its current measured
        // size and the resource margin.
        if (topLeftView != null) {
            alignView(
                topLeftView, topLeftView.width, topLeftView.height,
                321, rotation, viewRotation, margin
            )
        }
        if (topRightView != null) {
            alignView(
                topRightView, topRightView.width, topRightView.height,
                322, rotation, viewRotation, margin
            )
        }
        if (bottomLeftView != null) {
            alignView(
                bottomLeftView, bottomLeftView.width, bottomLeftView.height,
                323, rotation, viewRotation, margin
            )
        }
        if (locationGroup != null) {
            alignView(
                locationGroup, locationGroup.width, locationGroup.height,
                325, rotation, viewRotation, margin
            )
        }
        if (bottomRightView != null) {
            alignView(
                bottomRightView, bottomRightView.width, bottomRightView.height,
                324, rotation, viewRotation, margin
            )
        }
    }

    /**
     * Push variant of updateDisplay: it uses the values given by the caller, does not touch the
     * duration, advances the spectrum whatever the recorder state, and does not reschedule itself.
     */
    fun updateValues(
        preferences: SharedPreferences,
        currentDB: Float, avgDB: Float, minDB: Float, maxDB: Float,
        needRotate: Boolean
    ) {
        if (timeView.visibility == VISIBLE) {
            if (showDate) {
                if (showTime) {
                    timeView.text = formatDate(dateStyle) + "  " + formatTime(timeStyle)
                } else {
                    timeView.text = formatDate(dateStyle)
                }
            } else if (showTime) {
                timeView.text = formatTime(timeStyle)
            }
        }
        if (currentDbView.visibility == VISIBLE) {
            currentDbView.text = String.format("%d", currentDB.toInt())
        }
        if (avgDbView.visibility == VISIBLE) {
            avgDbView.text = String.format("%d", avgDB.toInt())
        }
        if (minDbView.visibility == VISIBLE) {
            minDbView.text = String.format("%d", minDB.toInt())
        }
        if (maxDbView.visibility == VISIBLE) {
            maxDbView.text = String.format("%d", maxDB.toInt())
        }
        // A rotated layout is recomputed after the new text is laid out, since wider numbers
        // change the group sizes.
        if (needRotate && lastRotation != 0) {
            maxDbView.viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    maxDbView.viewTreeObserver.removeOnPreDrawListener(this)
                    applyRotation(lastRotation, true)
                    return false
                }
            })
        }
        try {
            if (spectrumView.visibility == VISIBLE) {
                // Same scaling as updateDisplay, for example 96 dB becomes 0.8.
                spectrumView.appendAmplitude(currentDB / 120)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (error: OutOfMemoryError) {
            error.printStackTrace()
        }
        if (preferences.getBoolean("isEnableWarning", true)) {
            if (currentDB > preferences.getFloat("vibrate", 90f)) {
                if (warningLayout.visibility == GONE) {
                    warningLayout.visibility = VISIBLE
                }
            } else {
                if (warningLayout.visibility == VISIBLE) {
                    warningLayout.visibility = GONE
                }
            }
        } else {
            if (warningLayout.visibility == VISIBLE) {
                warningLayout.visibility = GONE
            }
        }
    }

    /**
     * Stops the update loop before releasing the spectrum, so no queued tick calls into the
     * spectrum after it is released.
     */
    fun release() {
        stop()
        spectrumView.release()
    }

    /**
     * Returns null on any failure; for example, a measured size of 0 makes createBitmap throw
     * IllegalArgumentException, which is caught here.
     */
    fun captureBitmap(rotation: Int, needMirror: Boolean): Bitmap? {
        try {
            snapshot = Bitmap.createBitmap(
                this.measuredWidth,
                this.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            if (snapshot != null) {
                val c = Canvas(snapshot!!)
                // Offsetting by the scroll position draws the visible content at the bitmap's
                // origin.
                c.translate(-this.scrollX.toFloat(), -this.scrollY.toFloat())
                this.draw(c)
                snapshot = rotateBitmap(snapshot!!, rotation)
                if (needMirror) {
                    val matrix = Matrix()
                    // A scale of (1, -1) flips the rotated image top to bottom.
                    matrix.setScale(1f, -1f)
                    snapshot = Bitmap.createBitmap(
                        snapshot!!, 0, 0, snapshot!!.width,
                        snapshot!!.height, matrix, true
                    )
                }
                return snapshot
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (error: OutOfMemoryError) {
            error.printStackTrace()
        }
        return null
    }

    /**
     * Unlike resume alone, this first clears the spectrum's points.
     */
    fun restart() {
        spectrumView.resetPoints()
        resume()
    }

    /**
     * Styles 2, 3 and 4 choose their own layouts and any other value falls back to layout one;
     * isSmall chooses the compact variant. Every later method depends on the views bound here.
     */
    fun inflateLayout(style: Int, isSmall: Boolean) {
        layoutStyle = style
        val inflater = LayoutInflater.from(context)
        val layoutId :Int =
                when (style) {
                    2 -> if (!isSmall) R.layout.layout_water_mark_two else R.layout.layout_water_mark_two_small
                    3 -> if (!isSmall) R.layout.layout_water_mark_three else R.layout.layout_water_mark_three_small
                    4 -> if (!isSmall) R.layout.layout_water_mark_four else R.layout.layout_water_mark_four_small
                    else -> if (!isSmall) R.layout.layout_water_mark_one else R.layout.layout_water_mark_one_small
                }
        // With attachToRoot true, inflate adds the layout to this frame and returns this frame.
        val view = inflater.inflate(layoutId, this, true)
        currentDbView = view.findViewById(R.id.water_mark_tv_current_db)
        dbView = view.findViewById(R.id.water_mark_tv_db)
        durationView = view.findViewById(R.id.water_mark_tv_duration)
        warningLayout = view.findViewById(R.id.water_mark_ll_warning)
        avgDbView = view.findViewById(R.id.water_mark_tv_avg_db)
        avgDbLabel = view.findViewById(R.id.water_mark_tv_avg)
        minDbView = view.findViewById(R.id.water_mark_tv_min_db)
        minDbLabel = view.findViewById(R.id.water_mark_tv_min)
        maxDbView = view.findViewById(R.id.water_mark_tv_max_db)
        maxDbLabel = view.findViewById(R.id.water_mark_tv_max)
        timeView = view.findViewById(R.id.water_mark_tv_time)
        soundMeterView = view.findViewById(R.id.water_mark_tv_sound_meter)
        locationView = view.findViewById(R.id.water_mark_tv_location)
        locationIcon = view.findViewById(R.id.water_mark_iv_location)
        locationIconShow = view.findViewById(R.id.water_mark_iv_location_show)
        spectrumView = view.findViewById(R.id.water_mark_camera_volume_spectrum_view)
        // The app-name tag is prefixed with "#".
        soundMeterView.text = "#" + view.context.getString(R.string.app_name)
        locationView.setOnClickListener { onLocationClick(it) }
        locationIcon.setOnClickListener { onLocationIconClick(it) }
        rootView = view
    }

    private fun onLocationClick(v: View) {
        clickListener.onTextClick()
    }

    private fun onLocationIconClick(v: View) {
        clickListener.onIconClick()
    }

    /**
     * While the update loop runs with a non-zero recorder state, the next tick overwrites this
     * text with RecorderService's elapsed time.
     */
    fun setDuration(duration: Int) {
        durationView.text = TimeUtils.format(duration)
    }

    fun setWaterMarkViewClickListener(clickListener: OnWaterMarkClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Callbacks for taps on the location text and on the location icon, delivered through
     * setWaterMarkViewClickListener.
     */
    interface OnWaterMarkClickListener {
        fun onTextClick()
        fun onIconClick()
    }
}
