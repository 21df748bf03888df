/*
 * Builds the app's appearance settings and its programmatic view tree. It reads the theme and
 * text-size choices and turns them into a context with overridden night mode and font scale. It
 * also creates the styled pieces the screens are assembled from: text, buttons, headers,
 * navigation bars, workspaces, a two-pane mail layout and message rows. Larger builders reuse
 * smaller ones: workspace stacks brandHeader over the content and navigation, and message rows are
 * built from text and surface. Views built from the context returned by themedContext resolve
 * colours and font scale against the chosen configuration. Live text and message rows refresh
 * their date labels through their refresh hooks and again whenever they are attached to a window.
 */
package app.garrania.android

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ScrollView
import android.widget.TextView

object DesktopAppearance {
    /**
     * Only these strings are ever stored for text size. textSize falls back to "system" for
     * anything else, and saveTextSize rejects anything else.
     */
    val textSizes = listOf("system", "large", "largest")
    /**
     * This SharedPreferences file holds only the text size here; the theme goes through
     * AppearancePreferenceStore.
     */
    private const val PREFERENCES = "appearance"

    /**
     * Builds a new store on every call. themedContext only acts on "light" and "dark" from this
     * value and treats every other value as following the system.
     */
    fun preference(context: Context): String = AppearancePreferenceStore(context).displayTheme()

    fun savePreference(context: Context, value: String) =
        AppearancePreferenceStore(context).saveLocal(value)

    /**
     * Falls back to "system" both when the key is absent and when the stored value is not in
     * textSizes; for example, a stored "huge" reads back as "system".
     */
    fun textSize(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("text_size", "system")
            ?.takeIf { it in textSizes }
            ?: "system"

    /**
     * The label is derived from the already-validated value, so any unexpected stored string shows
     * "Follow system".
     */
    fun textSizeLabel(context: Context): String = when (textSize(context)) {
        "large" -> "Larger"
        "largest" -> "Largest"
        else -> "Follow system"
    }

    /**
     * require throws before anything is written when the value is unknown. commit writes
     * synchronously and returns false on failure, which check turns into an IllegalStateException,
     * so a normal return means the value was persisted.
     */
    fun saveTextSize(context: Context, value: String) {
        require(value in textSizes)
        check(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString("text_size", value)
                .commit(),
        )
    }

    /**
     * Returns a context whose configuration forces the stored night mode and multiplies the font
     * scale by the stored text size. When neither setting applies, it returns the caller's context
     * itself.
     */
    fun themedContext(context: Context): Context {
        val mode = when (preference(context)) {
            "light" -> Configuration.UI_MODE_NIGHT_NO
            "dark" -> Configuration.UI_MODE_NIGHT_YES
            else -> null
        }
        val textScale = when (textSize(context)) {
            "large" -> 1.15f
            "largest" -> 1.30f
            else -> 1f
        }
        // Theme follows the system and text size is "system", so no override is needed and no new
        // context is created.
        if (mode == null && textScale == 1f) return context
        val config = Configuration()
        // A zero font scale counts as unset in an override configuration, so a theme-only override
        // keeps the system font scale instead of the default 1.0 from Configuration().
        config.fontScale = 0f
        // Only the night bits are set; the UI mode type bits stay undefined, so the rest of the
        // base uiMode is kept.
        mode?.let { config.uiMode = it }
        // Scales the device's current font scale rather than replacing it: a system scale of 1.1
        // with "largest" gives 1.1 × 1.30 = 1.43.
        if (textScale != 1f) config.fontScale = context.resources.configuration.fontScale * textScale
        return context.createConfigurationContext(config)
    }

    /**
     * Converts dp to pixels and truncates toward zero; for example, 7 dp at density 2.625 is
     * 18.375, which becomes 18 px.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    private fun Context.color(id: Int): Int = getColor(id)

    /**
     * Rounded rectangle used as the base layer of most backgrounds here. radius is in dp, and
     * border adds a 1 dp stroke in flow_line.
     */
    fun surface(
        context: Context,
        fill: Int = R.color.flow_paper,
        radius: Int = 7,
        border: Boolean = true,
    ) = GradientDrawable().apply {
        setColor(context.color(fill))
        cornerRadius = dp(context, radius).toFloat()
        if (border) setStroke(dp(context, 1), context.color(R.color.flow_line))
    }

    /**
     * Draws a 2 dp outline over the view only while it is both enabled and focused. A state list
     * picks its first matching entry, so the catch-all empty state must stay last or it would hide
     * the outline.
     */
    fun keyboardFocusOutline(view: View) {
        view.foreground = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
                GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    cornerRadius = dp(view.context, 7).toFloat()
                    setStroke(dp(view.context, 2), view.context.color(R.color.flow_focus))
                },
            )
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Shared text styling for text and liveText. Font padding is removed and 3 dp of extra line
     * spacing is added, so line height is the font height plus 3 dp.
     */
    private fun TextView.textStyle(
        value: String,
        size: Float,
        muted: Boolean,
        strong: Boolean,
    ) = apply {
        text = value
        textSize = size
        setTextColor(context.color(if (muted) R.color.flow_muted else R.color.flow_text))
        typeface = Typeface.create(
            "sans-serif",
            if (strong) Typeface.BOLD else Typeface.NORMAL,
        )
        includeFontPadding = false
        setLineSpacing(dp(context, 3).toFloat(), 1f)
    }

    /**
     * Plain styled label. size is in sp because TextView.textSize takes scaled pixels.
     */
    fun text(
        context: Context,
        value: String,
        size: Float = 15f,
        muted: Boolean = false,
        strong: Boolean = false,
    ) = TextView(context).textStyle(value, size, muted, strong)

    /**
     * value is called once for the initial text, then again on every refreshDateTime and on every
     * attach to a window.
     */
    fun liveText(
        context: Context,
        value: () -> String,
        size: Float = 15f,
        muted: Boolean = false,
        strong: Boolean = false,
    ): TextView = object : TextView(context), DeviceDateTimeView {
        override fun refreshDateTime() {
            val next = value()
            // Assigns only when the string changed, avoiding a relayout when the label is
            // unchanged.
            if (text.toString() != next) text = next
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            refreshDateTime()
        }
    }.textStyle(value(), size, muted, strong)

    /**
     * Full-width, left-aligned button with a 48 dp minimum height; fillWidth false wraps the
     * label instead. The enabled argument sets isEnabled, the disabled text colour and the 0.55
     * alpha, all at creation.
     */
    fun button(
        context: Context,
        value: String,
        enabled: Boolean = true,
        primary: Boolean = false,
        fillWidth: Boolean = true,
        action: () -> Unit,
    ) = Button(context).apply {
        text = value
        isAllCaps = false
        isEnabled = enabled
        textSize = 14f
        letterSpacing = 0f
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        minHeight = dp(context, 48)
        setPadding(
            dp(context, 16),
            dp(context, 10),
            dp(context, 16),
            dp(context, 10),
        )
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // The negated attribute matches when the view is not enabled. The empty row is the
        // fallback and must come second, because the first matching row wins.
        setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(),
                ),
                intArrayOf(
                    context.color(R.color.flow_muted),
                    context.color(
                        if (primary) {
                            R.color.flow_primary_text
                        } else {
                            R.color.flow_text
                        },
                    ),
                ),
            ),
        )
        // Clears any theme tint so the ripple and surface below keep their own colours.
        backgroundTintList = null
        // Ripple in flow_selected over a lime surface for primary buttons or a paper surface
        // otherwise. The null mask bounds the ripple by the surface.
        background = RippleDrawable(
            ColorStateList.valueOf(context.color(R.color.flow_selected)),
            surface(context, if (primary) R.color.flow_lime else R.color.flow_paper),
            null,
        )
        // Alpha follows the creation-time argument only; changing isEnabled later updates the text
        // colour through the state list but not the alpha.
        alpha = if (enabled) 1f else 0.55f
        // Default parameters for vertical stacks; a parent that passes its own LayoutParams to
        // addView replaces these, as destinations does.
        layoutParams = LinearLayout.LayoutParams(
            if (fillWidth) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(context, 4)
            bottomMargin = dp(context, 4)
        }
        setOnClickListener { action() }
    }

    /**
     * Horizontal bar: a 36 dp logo box, a title that takes the remaining width and ellipsizes, and
     * an optional 52 dp square action at the end. compact cuts the vertical padding from 14 dp to
     * 8 dp.
     */
    fun brandHeader(
        context: Context,
        action: View? = null,
        compact: Boolean = false,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(
            dp(context, 18),
            dp(context, if (compact) 8 else 14),
            dp(context, 18),
            dp(context, if (compact) 8 else 14),
        )
        setBackgroundColor(context.color(R.color.flow_nav))
        val logo = text(
            context,
            "///",
            size = 24f,
            strong = true,
        ).apply {
            setTextColor(context.color(R.color.flow_lime))
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // Fixed RGB fill, so the logo box does not change with night mode.
                setColor(Color.rgb(22, 27, 25))
                cornerRadius = dp(context, 7).toFloat()
            }
            contentDescription = "STRIPS/flow logo"
        }
        addView(logo, LinearLayout.LayoutParams(
            dp(context, 36),
            dp(context, 36),
        ).apply { marginEnd = dp(context, 10) })
        addView(text(
            context,
            "STRIPS/flow",
            size = 21f,
            strong = true,
        ).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The title's zero width and weight of 1 make it shrink before the action does, so the
        // action keeps its full 52 dp.
        action?.let {
            addView(it, LinearLayout.LayoutParams(
                dp(context, 52),
                dp(context, 52),
            ).apply { marginStart = dp(context, 8) })
        }
    }

    /**
     * Reuses button for its colours, enablement and click handling, then overrides the layout for
     * a tab-like destination. Its tag is derived from the label, so "Mail" becomes
     * "destination-mail".
     */
    fun navigation(
        context: Context,
        value: String,
        selected: Boolean,
        enabled: Boolean,
        action: () -> Unit,
    ) = button(context, value, enabled, false, action = action).apply {
        gravity = Gravity.CENTER
        textSize = 13f
        setPadding(
            dp(context, 8),
            dp(context, 6),
            dp(context, 8),
            dp(context, 6),
        )
        background = RippleDrawable(
            ColorStateList.valueOf(context.color(R.color.flow_selected)),
            surface(
                context,
                if (selected) R.color.flow_selected else R.color.flow_nav,
                border = false,
            ),
            null,
        )
        // Only the selected tab turns bold; unselected tabs keep the medium typeface set by
        // button.
        if (selected) typeface = Typeface.create("sans-serif", Typeface.BOLD)
        tag = "destination-${value.lowercase()}"
        isSelected = selected
        // Screen readers hear ", selected" appended, because the selection is otherwise shown only
        // by colour and weight.
        contentDescription = if (selected) "$value, selected" else value
        minHeight = dp(context, 52)
        // Zero width with weight 1 splits a row evenly among its tabs.
        layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
        ).apply {
            marginStart = dp(context, 3)
            marginEnd = dp(context, 3)
        }
    }

    /**
     * Vertical stack in a fixed order: brand header, fixed controls, main content, bottom content,
     * then navigation. Only the main content has a weight, so it takes all the height the others
     * leave.
     */
    fun workspace(
        context: Context,
        content: View,
        navigation: View? = null,
        scrollContent: Boolean = true,
        headerAction: View? = null,
        compactHeader: Boolean = false,
        fixedControls: View? = null,
        showBrand: Boolean = true,
        bottomContent: View? = null,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(context.color(R.color.flow_nav))
        if (showBrand) addView(brandHeader(context, headerAction, compactHeader))
        fixedControls?.let(::addView)
        addView(
            if (scrollContent) {
                ScrollView(context).apply {
                    tag = "workspace-scroll"
                    // Stretches short content to the viewport height, so the content background
                    // fills the screen.
                    isFillViewport = true
                    setBackgroundColor(context.color(R.color.flow_background))
                    addView(content)
                }
            } else {
                // With scrollContent false the view is added unwrapped and must scroll by itself
                // if it needs to.
                content
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        bottomContent?.let(::addView)
        navigation?.let(::addView)
    }

    /**
     * The width threshold is 840 dp or 640 dp times the font scale, whichever is larger. At font
     * scale 1.3 it is 832, so 840 still applies. At 1.43 it is 915, so larger text needs a wider
     * screen. The height must be at least 480 dp.
     */
    fun supportsMailSplit(configuration: Configuration): Boolean {
        val minimumWidth = maxOf(840, (640 * configuration.fontScale).toInt())
        return configuration.screenWidthDp >= minimumWidth &&
            configuration.screenHeightDp >= 480
    }

    /**
     * Side-by-side inbox and reader panes separated by a 1 dp divider. The inbox becomes a
     * vertical column only when at least one of the toolbar, controls, footer or compose views is
     * given.
     */
    fun mailSplit(
        context: Context,
        inbox: View,
        reader: View,
        inboxToolbar: View? = null,
        inboxControls: View? = null,
        inboxFooter: View? = null,
        inboxCompose: View? = null,
    ) = LinearLayout(context).apply {
        tag = "mail-split"
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(context.color(R.color.flow_background))
        // Wraps a pane in a ScrollView unless it is a downloaded inbox list.
        fun mailPane(content: View, tag: String): View {
            if (content is DownloadedInboxList) {
                content.tag = tag
                return content
            }
            return ScrollView(context).apply {
                // this is needed because the tag parameter shadows the view's own tag property.
                this.tag = tag
                isFillViewport = true
                addView(content)
            }
        }
        val inboxPane = mailPane(inbox, "mail-inbox-pane").let { pane ->
            if (
                inboxToolbar == null &&
                inboxControls == null &&
                inboxFooter == null &&
                inboxCompose == null
            ) {
                pane
            } else {
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    inboxToolbar?.let { toolbar ->
                        addView(toolbar, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            setMargins(
                                dp(context, 16),
                                dp(context, 8),
                                dp(context, 16),
                                dp(context, 4),
                            )
                        })
                    }
                    inboxControls?.let(::addView)
                    // Height 0 with weight 1 lets the inbox body take whatever space the toolbar,
                    // controls and footer leave.
                    addView(
                        InboxChrome.body(context, pane, inboxCompose),
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            1f,
                        ),
                    )
                    inboxFooter?.let(::addView)
                }
            }
        }
        // Zero widths with weights split the remaining width: with 1001 dp available, the divider
        // takes 1 dp and the inbox and reader get about 420 dp and 580 dp.
        addView(inboxPane, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.42f))
        addView(View(context).apply { setBackgroundColor(context.color(R.color.flow_line)) }, LinearLayout.LayoutParams(
            dp(context, 1),
            LinearLayout.LayoutParams.MATCH_PARENT,
        ))
        addView(mailPane(reader, "mail-reader-pane"), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.58f))
    }

    /**
     * Gear button that is tinted flow_focus when selected. The tag lets other code find it with
     * findViewWithTag.
     */
    fun accountsAction(
        context: Context,
        enabled: Boolean,
        selected: Boolean,
        action: () -> Unit,
    ) = ImageButton(context).apply {
        tag = "accounts-settings"
        contentDescription = "Accounts & settings"
        isEnabled = enabled
        isSelected = selected
        setImageResource(R.drawable.flow_settings)
        imageTintList = ColorStateList.valueOf(
            context.color(if (selected) R.color.flow_focus else R.color.flow_text),
        )
        background = RippleDrawable(
            ColorStateList.valueOf(context.color(R.color.flow_selected)),
            surface(
                context,
                fill = if (selected) R.color.flow_selected else R.color.flow_nav,
                border = false,
            ),
            null,
        )
        setPadding(
            dp(context, 12),
            dp(context, 12),
            dp(context, 12),
            dp(context, 12),
        )
        setOnClickListener { action() }
    }

    /**
     * "Mail" is highlighted for both "mail" and "search". Mail's enablement comes from
     * cachedReadEnabled, which defaults to enabled, so Mail can stay usable while Calendar is
     * disabled.
     */
    fun destinations(
        context: Context,
        selected: String,
        enabled: Boolean,
        onMail: () -> Unit,
        onCalendar: () -> Unit,
        cachedReadEnabled: Boolean = enabled,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(
            dp(context, 10),
            dp(context, 6),
            dp(context, 10),
            dp(context, 6),
        )
        setBackgroundColor(context.color(R.color.flow_nav))
        // These parameters replace the zero-width ones set by navigation. With wrap_content plus
        // weight, only the leftover space is shared equally, so tabs with longer labels end up
        // slightly wider.
        addView(navigation(
            context,
            "Mail",
            selected in setOf("mail", "search"),
            cachedReadEnabled,
            onMail,
        ), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
        ).apply {
            marginStart = dp(context, 3)
            marginEnd = dp(context, 3)
        })
        addView(navigation(
            context,
            "Calendar",
            selected == "calendar",
            enabled,
            onCalendar,
        ), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
        ).apply {
            marginStart = dp(context, 3)
            marginEnd = dp(context, 3)
        })
    }

    /**
     * The tint is chosen from enabled at creation. The 48 dp minimums keep a full touch target
     * even for small icons.
     */
    fun iconAction(
        context: Context,
        description: String,
        icon: Int,
        enabled: Boolean,
        action: () -> Unit,
    ) = ImageButton(context).apply {
        contentDescription = description
        isEnabled = enabled
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(
            context.color(if (enabled) R.color.flow_text else R.color.flow_muted),
        )
        background = RippleDrawable(
            ColorStateList.valueOf(context.color(R.color.flow_selected)),
            surface(context, R.color.flow_nav, border = false),
            null,
        )
        setPadding(
            dp(context, 12),
            dp(context, 12),
            dp(context, 12),
            dp(context, 12),
        )
        minimumWidth = dp(context, 48)
        minimumHeight = dp(context, 48)
        setOnClickListener { action() }
    }

    /**
     * Toolbar on top, scrolling content taking the remaining height, reply area at the bottom. It
     * uses the same "workspace-scroll" tag as workspace.
     */
    fun readerWorkspace(
        context: Context,
        content: View,
        toolbar: View,
        reply: View,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(context.color(R.color.flow_background))
        tag = "reader-workspace"
        addView(toolbar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        addView(
            ScrollView(context).apply {
                tag = "workspace-scroll"
                isFillViewport = true
                addView(content)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        addView(reply, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
    }

    /**
     * Row view that also acts as a MailDateTimeView. refreshMailDateTime keeps the visible date
     * and the row's spoken description in step with MailDateTime.label.
     */
    fun message(
        context: Context,
        subject: String,
        sender: String,
        mailbox: String,
        unread: Boolean,
        selected: Boolean,
        selecting: Boolean,
        enabled: Boolean,
        open: () -> Unit,
        toggle: () -> Unit,
        account: String = mailbox,
        dateMillis: Long? = null,
        status: String? = null,
        starred: Boolean = false,
    ): LinearLayout = object : LinearLayout(context), MailDateTimeView {
        // The label written by the last refresh. It is null before the first refresh, which forces
        // a full description build.
        private var previousDate: String? = null

        override fun refreshMailDateTime() {
            val date = MailDateTime.label(context, dateMillis)
            val visibleDate = findViewWithTag<TextView>("message-date-time")
            if (visibleDate?.text?.toString() != date) visibleDate?.text = date

            val currentDescription = contentDescription?.toString()
            val expectedSuffix = previousDate?.let { "Date and time: $it" }
            // Suffix replacement keeps any prefix the description already has. For example, "Ann.
            // Hi. Inbox. Date and time: A" with previous label A and new label B becomes "Ann. Hi.
            // Inbox. Date and time: B".
            val description = if (
                currentDescription != null &&
                expectedSuffix != null &&
                currentDescription.endsWith(expectedSuffix)
            ) {
                // Replace only the date suffix written by the previous refresh.
                currentDescription.dropLast(expectedSuffix.length) + "Date and time: $date"
            } else {
                // Otherwise rebuild the whole row description.
                val unreadLabel = if (unread) "Unread. " else ""
                // The spoken form uses "No subject", while the visible subject line shows "(No
                // subject)".
                val starredLabel = if (starred) "Starred. " else ""
                "$unreadLabel$starredLabel${sender}. ${subject.ifEmpty { "No subject" }}. $mailbox. Date and time: $date"
            }
            // Records the label so that the next refresh can recognise its own suffix.
            previousDate = date
            if (contentDescription?.toString() != description) this.contentDescription = description
        }

        // Refreshes on every attach, so a recycled or reattached row shows the current date label.
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            refreshMailDateTime()
        }
    }.apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(context, 72)
        setPadding(
            dp(context, 10),
            dp(context, 8),
            dp(context, 10),
            dp(context, 8),
        )
        background = RippleDrawable(
            ColorStateList.valueOf(context.color(R.color.flow_selected)),
            surface(
                context,
                fill = if (selected) R.color.flow_selected else R.color.flow_paper,
                radius = 10,
            ),
            null,
        )
        // Sets this row's default LayoutParams; a parent that passes its own parameters to addView
        // replaces them.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(context, 2)
            bottomMargin = dp(context, 2)
        }
        // 4 dp colour stripe chosen from account, which defaults to mailbox when no account is
        // given.
        addView(MailboxColours.stripe(context, account), LayoutParams(
            dp(context, 4),
            dp(context, 48),
        ).apply { marginEnd = dp(context, 10) })
        // In selection mode a checkbox mirrors selected and clicking it calls toggle. Otherwise a
        // 20 dp column shows a dot for unread rows, and stays empty for read rows so the text
        // columns still line up.
        if (selecting) {
            addView(CheckBox(context).apply {
                isChecked = selected
                isEnabled = enabled
                contentDescription = "Select ${subject.ifEmpty { "(No subject)" }}"
                minimumWidth = dp(context, 48)
                minimumHeight = dp(context, 48)
                setOnClickListener { toggle() }
            })
        } else {
            addView(
                text(context, if (unread) "●" else "", 12f).apply {
                    setTextColor(context.color(R.color.flow_focus))
                },
                LayoutParams(
                    dp(context, 20),
                    LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The sender is bold when unread and has weight 1, which pushes the optional star
                // to the end of the line.
                addView(text(context, sender, 14f, strong = unread).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                if (starred) {
                    val star = text(context, "★", 14f).apply {
                        tag = "message-star"
                        setTextColor(context.color(R.color.flow_focus))
                        // Hidden from screen readers because the row description already says
                        // "Starred."
                        importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                    addView(star, LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = dp(context, 6)
                    })
                }
            }, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ))
            addView(text(
                context,
                subject.ifEmpty { "(No subject)" },
                size = 16f,
                strong = unread,
            ).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(context, 3), 0, dp(context, 3))
            })
            // Optional status line in bold focus colour, placed between the subject and the date.
            status?.let {
                addView(text(context, it, size = 12f, strong = true).apply {
                    tag = "message-status"
                    setTextColor(context.color(R.color.flow_focus))
                })
            }
            // The initial date label. Its tag is how refreshMailDateTime finds it later.
            addView(text(
                context,
                MailDateTime.label(context, dateMillis),
                12f,
                muted = true,
            ).apply {
                tag = "message-date-time"
                setPadding(0, 0, 0, 0)
            })
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        isEnabled = enabled
        isClickable = true
        isLongClickable = true
        // Runs once after the children exist, so the date text and the full content description
        // are set before the row is attached.
        refreshMailDateTime()
        setOnClickListener {
            if (enabled) open()
        }
        // A long press toggles selection and returns true to consume the event, so no click
        // follows it.
        setOnLongClickListener {
            if (enabled) toggle()
            true
        }
    }
}
