/*
 * A single widget class whose byte type selects one of several roles: a text label, an image
 * button, a row of blackjack hands, a sliding message panel with optional Yes/No buttons, a
 * countdown clock, a spinner indicator, a sliding button bar and a vertical menu. Each constructor
 * prepares the fields its type reads, and paint, update, handleKey, setFocused and fireAction then
 * switch on that type. State changes call refresh, which asks the parent to lay out the widget's
 * own rectangle. Gaining or losing focus registers or unregisters the widget with the parent
 * through addWidget and removeWidget. Commands leave through the parent's handleCommand, and
 * several types cast the parent to BlackjackScreen to report that an animation has ended.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * type, label, focused and buttonIndex are inherited from Screen; type is the switch key used by
 * every dispatching method below.
 */
public class WidgetView extends Screen {
	/**
	 * Indexed like the hasButton flags and the rows of buildButtonBounds: 0 is the Yes button, 1
	 * the No button, 2 the Continue button.
	 */
	private static final String[] buttonLabels = {"Yes", "No", "Continue"};
	public Font font;
	/**
	 * Rectangle {x, y, width, height} relative to the origin given to paint; refresh does nothing
	 * while it is still null.
	 */
	public int[] bounds;
	/**
	 * Anchor flags handed to drawText; the default 20 equals Graphics.TOP | Graphics.LEFT.
	 */
	public int alignment;
	private Screen parent;
	public boolean active;
	public boolean visible;
	/**
	 * Chooses which keys handleCommonKey turns into focus moves: 1 for left/right, 2 for up/down,
	 * 3 for both.
	 */
	public byte mode;
	/**
	 * -1 means the button draws no icon.
	 */
	private byte iconIndex = -1;
	/**
	 * Source rectangle used normally; iconBoundsB is used while the button is highlighted, falling
	 * back to this one when it is null.
	 */
	private int[] iconBoundsA;
	private int[] iconBoundsB;
	private boolean pressed;
	/**
	 * Command id sent by handleCommonKey when fire is pressed on an image button; starts at -1.
	 */
	public int selectedIndex;
	public byte actionId;
	/**
	 * Wrapped lines filled by layoutText and reused by paintTextLabel on every paint.
	 */
	private Vector lines;
	public int textColor;
	/**
	 * -1 means the label draws no background image.
	 */
	private byte imageIndex = -1;
	public int[] imageBounds;
	/**
	 * Message queue; only element 0 is painted, and advanceMessage drops it when its animation
	 * ends.
	 */
	private Vector messages;
	private int messageColor;
	/**
	 * yesState and noState are -1 when the panel has no Yes/No buttons; choice holds the value of
	 * the highlighted one.
	 */
	public byte yesState;
	public byte noState;
	private byte cancelState;
	public byte choice;
	public boolean repeatMessage;
	/**
	 * Slide timing in milliseconds; update uses slideStartX as the length of the slide-in phase,
	 * and pauseDuration -1 keeps the panel shown indefinitely.
	 */
	private int slideStartX;
	private int pauseDuration;
	private int slideDuration;
	private int waitDuration;
	/**
	 * Reference time for the elapsed value that drives the panel animation in update.
	 */
	private long startTime;
	/**
	 * Vertical offset added to the panel's y: minus the panel height means fully hidden, 0 means
	 * fully shown.
	 */
	private int offsetY;
	/**
	 * Panel phase: 1 initial delay, 2 sliding in, 3 shown, 4 sliding out, 5 closing wait, -1
	 * finished.
	 */
	public byte animState;
	public boolean messageShown;
	private Player cardRow;
	/**
	 * hoverCard is the hand being widened; hoverStep runs 0 to 3, adding 8 px per step in
	 * computeCardWidths, and is -1 when no widening is in progress.
	 */
	private int hoverCard;
	private int hoverStep;
	/**
	 * When true, 28 px to the left of each hand is reserved for its value tab.
	 */
	private boolean showCount;
	public int clockSeconds;
	/**
	 * Time of the last whole-second decrement of clockSeconds.
	 */
	private long lastTick;
	/**
	 * Blinks the clock colon: cleared on each tick and set again on the next update within the
	 * same second.
	 */
	private boolean colonVisible;
	private boolean clockPaused;
	/**
	 * -1 while the spinner is idle; otherwise the current step, advanced once per update up to
	 * getSpinnerStep.
	 */
	private int spinnerIndex;
	private BlackjackGame spinnerSource;
	public boolean spinnerFinal;
	/**
	 * Set once the extra pass has started, so a hasExtraPass source repeats the spinner only once.
	 */
	public boolean spinnerDone;
	private boolean progressRunning;
	private boolean progressIncreasing;
	/**
	 * Bar position 0 to 100; it slides the bar horizontally in paintBonusPanel.
	 */
	private int progressValue;
	/**
	 * When true, getActionId returns 1005 and the bar draws no highlighted button.
	 */
	private boolean disabledChoice;
	/**
	 * Command sent for each bar button, indexed by buttonIndex 0 to 4.
	 */
	private static final int[] actionIds = {1004, 1000, 1001, 1002, 1003};
	/**
	 * Source rectangles in image 3 for the highlighted look of each bar button; buttonOffsets
	 * gives where each is drawn inside the bar, with the same index.
	 */
	private static final int[][] buttonBounds = {{0, 60, 46, 38}, {46, 60, 44, 38}, {90, 60, 44, 38}, {134, 60, 44, 38},
			{178, 60, 44, 38}};
	private static final int[][] buttonOffsets = {{0, 4}, {46, 4}, {90, 4}, {134, 4}, {178, 4}};
	/**
	 * Parallel lists sharing one index per menu item: text, command value, enabled flag, and the
	 * bounds built by layoutItems.
	 */
	private Vector itemTexts;
	private Vector itemValues;
	private Vector itemEnabled;
	private int selectedItem;
	private Vector itemBounds;
	/**
	 * True once flushItems has laid out itemBounds; any item change resets it to false so
	 * ensureItemsLaidOut redoes the layout.
	 */
	private boolean boundsDirty;
	/**
	 * 1 after showPending and 2 after finishPending; the next menu update consumes the value and
	 * resets it to -1.
	 */
	public byte pendingAction;

	/**
	 * Base constructor that every other one chains to. focused is set directly, bypassing
	 * setFocused, so no addWidget call happens here; mode 2 makes up/down move focus.
	 */
	public WidgetView(byte type, boolean visible, Screen parent, int id) {
		super(type, id);
		alignment = 20;
		this.type = type;
		this.parent = parent;
		focused = true;
		active = false;
		this.visible = visible;
		mode = 2;
	}

	/**
	 * Image button (type 54), visible at once, navigated with left/right; it plays
	 * BlackjackCanvas.clickSound when fired.
	 */
	public WidgetView(byte iconIndex, int[] iconBoundsA, int[] iconBoundsB, String label, Font font, Screen parent, int id) {
		this((byte) 54, true, parent, id);
		this.iconIndex = iconIndex;
		this.iconBoundsA = iconBoundsA;
		this.iconBoundsB = iconBoundsB;
		this.label = label;
		this.font = font;
		pressed = false;
		selectedIndex = -1;
		actionId = BlackjackCanvas.clickSound;
		mode = 1;
	}

	/**
	 * Text label (type 51), created invisible; lines stays empty until setBounds triggers
	 * layoutText.
	 */
	public WidgetView(String label, Font font, Screen parent, int id) {
		this((byte) 51, false, parent, id);
		this.label = label;
		this.font = font;
		textColor = BlackjackCanvas.palette[7];
		lines = new Vector();
	}

	/**
	 * Sets up message panels (62, 67), the menu (66), the clock (63) and the button bar (65); the
	 * clock starts paused, so it is not registered until startClock.
	 */
	public WidgetView(byte type, Screen parent, int id) {
		this(type, false, parent, id);
		switch (type) {
		case 62:
		case 67:
			messageColor = BlackjackCanvas.palette[7];
			font = null;
			yesState = -1;
			noState = -1;
			choice = -1;
			repeatMessage = false;
			offsetY = type == 62 ? -1 : 1;
			slideStartX = -1;
			pauseDuration = -1;
			slideDuration = -1;
			animState = -1;
			messages = new Vector();
			// message panels also get the item lists
		case 66:
			selectedItem = 0;
			boundsDirty = false;
			pendingAction = -1;
			itemTexts = new Vector();
			itemValues = new Vector();
			itemEnabled = new Vector();
			itemBounds = new Vector();
			break;
		case 63:
			clockSeconds = -1;
			colonVisible = true;
			clockPaused = true;
			break;
		case 65:
			progressRunning = false;
			progressIncreasing = false;
			progressValue = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Row of hands (type 61) for one player, with no hover widening active.
	 */
	public WidgetView(Player cardRow, int index, BlackjackScreen parent, boolean showCount, int id) {
		this((byte) 61, false, parent, id);
		this.cardRow = cardRow;
		this.showCount = showCount;
		hoverCard = -1;
		hoverStep = -1;
	}

	/**
	 * Spinner (type 64). setFocused(false) runs while focused is still true from the base
	 * constructor, so the widget is removed and hidden at the parent until it is focused again.
	 */
	public WidgetView(BlackjackScreen parent, BlackjackGame spinnerSource, int id) {
		this((byte) 64, parent, id);
		this.spinnerSource = spinnerSource;
		spinnerIndex = -1;
		spinnerDone = false;
		spinnerFinal = spinnerSource.hasExtraPass() && !spinnerSource.isComplete();
		setFocused(false);
	}

	/**
	 * Rewinds startTime so the next update sees a later elapsed time, and zeroes the pause so the
	 * shown phase ends. Example: waitDuration 1000, slideDuration 300, 100 ms elapsed, no buttons:
	 * base 500, clamped 0, delta 300, so elapsed becomes 1100.
	 */
	private void resetSlide() {
		long now = System.currentTimeMillis();
		int base = yesState == -1 && noState == -1 ? waitDuration / 2 : 0;
		long clamped = Math.min(Math.max((now - startTime) - base, 0L), slideDuration);
		long delta = slideDuration - clamped;
		startTime = System.currentTimeMillis() - base - slideDuration - delta;
		pauseDuration = 0;
	}

	/**
	 * Rebuilds the panel-relative button rectangles and has the parent lay out a button area, so
	 * the changed highlight is repainted.
	 */
	private void swapChoice() {
		int[][] btnBounds = buildButtonBounds();
		int[] yesBtn = btnBounds[0];
		int[] noBtn = btnBounds[1];
		Screen.copyBounds(noBtn, yesBtn);
		layoutPanel(noBtn);
	}

	/**
	 * The queue must not be empty. With repeat on and one message left, pauseDuration -1 keeps
	 * that last message shown until a key closes it; the next message restarts hidden at the
	 * slide-in phase, skipping the initial delay.
	 */
	private void advanceMessage() {
		messages.removeElementAt(0);
		messageShown = false;

		if (repeatMessage && messages.size() == 1) {
			pauseDuration = -1;
		}

		startTime = System.currentTimeMillis();
		offsetY = -bounds[3];
		animState = 2;
	}

	public void paint(Graphics gfx, int originX, int originY) {
		switch (type) {
		case 51: // text label
			paintTextLabel(gfx, originX, originY);
			break;
		case 54: // graphic button
			paintGraphicButton(gfx, originX, originY);
			break;
		case 61: // player hands
			paintPlayerCards(gfx, originX, originY);
			break;
		case 62:
		case 67: // sliding message panel
			paintButtonPanel(gfx, originX, originY);
			break;
		case 63: // countdown clock
			paintCountdown(gfx, originX, originY);
			break;
		case 64: // cut spinner
			paintSpinnerIndicator(gfx, originX, originY);
			break;
		case 65: // sliding button bar
			paintBonusPanel(gfx, originX, originY);
			break;
		case 66: // menu
			paintMenuItem(gfx, originX, originY);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing is drawn, not even the image, when the label is null or empty; the image is drawn
	 * first so the text lies over it.
	 */
	private void paintTextLabel(Graphics gfx, int originX, int originY) {
		int[] textBounds = this.bounds;
		int x = textBounds[0] + originX;
		int y = textBounds[1] + originY;
		if (label != null && label.length() > 0) {
			if (imageIndex >= 0) {
				drawImage(gfx, x, y, imageBounds[0], imageBounds[1], imageBounds[2], imageBounds[3], BlackjackCanvas.getImage(imageIndex));
			}
			int width = textBounds[2];
			int height = textBounds[3];
			gfx.setFont(font);
			gfx.setColor(textColor);
			drawText(gfx, label, x, y, width, height, alignment, lines);
		}
	}

	private void paintGraphicButton(Graphics gfx, int originX, int originY) {
		int[] buttonArea = this.bounds;
		int x = originX + buttonArea[0];
		int y = originY + buttonArea[1];
		// Highlight follows either a press or the active flag.
		boolean highlighted = pressed || active;
		short[] layout = BlackjackCanvas.layouts[0];
		int[] icon = highlighted && iconBoundsB != null ? iconBoundsB : iconBoundsA;
		if (iconIndex >= 0 && icon != null) {
			drawImage(gfx, x, y, icon[0], icon[1], icon[2], icon[3], BlackjackCanvas.getImage(iconIndex));
		}
		if (label != null && label.length() > 0) {
			gfx.setColor(BlackjackCanvas.palette[layout[9]]);
			gfx.setFont(font);
			int centerX = x + buttonArea[2] / 2;
			// Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the label on centerX; the y
			// term centres the font height in the button, for example (30 - 14) / 2 = 8, plus the
			// layout offset.
			gfx.drawString(label, centerX + layout[7], y + layout[8] + (buttonArea[3] - font.getHeight()) / 2, 17);
		}
	}

	/**
	 * Hands are painted from the last index to the first, left to right, and centred in the width.
	 * With showCount each hand also takes a 28 px gap; for example width 200 and hand widths 60
	 * and 60 give total 176, so x moves by 12 + 28 = 40.
	 */
	private void paintPlayerCards(Graphics gfx, int originX, int originY) {
		int[] cardBounds = this.bounds;

		int startX = originX + cardBounds[0];
		int startY = originY + cardBounds[1];
		int width = cardBounds[2];
		int height = cardBounds[3];
		int handCount = cardRow.hands.size();

		if (handCount > 0) {
			if (showCount) {
				Vector handWidths = new Vector();
				computeCardWidths(width - 28, handWidths);

				int totalWidth = 0;

				for (int i = 0, n = handWidths.size(); i < n; i++) {
					int w = ((Integer) handWidths.elementAt(i)).intValue();
					totalWidth += w + 28;
				}

				startX += (width - totalWidth) / 2 + 28;

				for (int i = handCount - 1; i >= 0; i--) {
					Hand hand = (Hand) this.cardRow.hands.elementAt(i);
					boolean isActive = false;
					boolean isAfter = false;

					// The current hand is outlined only when the player has more than one hand; a
					// single hand is neither active nor after.
					if (handCount > 1) {
						if (this.cardRow.currentHand == i) {
							isActive = true;
						} else {
							isAfter = true;
						}
					}

					int w = ((Integer) handWidths.elementAt(i)).intValue();
					cardBounds = new int[]{startX, startY, w, height};
					// True for the dealer's row; it reaches paintCardStack as hasCount and moves
					// the value tab down.
					boolean stacked = this.cardRow == this.cardRow.game.dealer;
					paintCardStack(gfx, hand, cardBounds, isActive, isAfter, stacked);
					startX += w + 28;
				}
			} else {
				Vector handWidths = new Vector();
				computeCardWidths(width, handWidths);

				int totalWidth = 0;

				for (int i = 0, n = handWidths.size(); i < n; i++) {
					int w = ((Integer) handWidths.elementAt(i)).intValue();
					totalWidth += w;
				}

				startX += (width - totalWidth) / 2;

				for (int i = handCount - 1; i >= 0; i--) {
					Hand hand = (Hand) this.cardRow.hands.elementAt(i);
					boolean isActive = false;
					boolean isAfter = false;

					if (handCount > 1) {
						if (this.cardRow.currentHand == i) {
							isActive = true;
						} else {
							isAfter = true;
						}
					}

					int w = ((Integer) handWidths.elementAt(i)).intValue();
					cardBounds = new int[]{startX, startY, w, height};
					boolean stacked = this.cardRow == this.cardRow.game.dealer;
					paintCardStack(gfx, hand, cardBounds, isActive, isAfter, stacked);
					startX += w;
				}
			}
		}
	}

	private void paintButtonPanel(Graphics gfx, int originX, int originY) {
		int[] panelBounds = this.bounds;
		// Works on a copy so the origin, offsetY and the insets below never change this.bounds.
		int[] adjustedBounds = new int[]{panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]};
		adjustedBounds[0] += originX;
		adjustedBounds[1] += originY;
		adjustedBounds[1] += offsetY;
		if (this.type == 67) {
			adjustedBounds[3]--;
		}
		gfx.setColor(BlackjackCanvas.palette[0]);
		gfx.fillRect(adjustedBounds[0], adjustedBounds[1], adjustedBounds[2], adjustedBounds[3]);
		gfx.setColor(BlackjackCanvas.palette[7]);
		gfx.drawRect(adjustedBounds[0], adjustedBounds[1] - 1, adjustedBounds[2] - 1, adjustedBounds[3]);
		boolean[] hasButton = new boolean[3];
		// Only type 67 draws Yes and No, each only when its state is not -1.
		hasButton[0] = this.yesState != -1 && this.type == 67;
		hasButton[1] = this.noState != -1 && this.type == 67;
		if (this.messages.size() == 1 && this.repeatMessage && this.yesState == -1 && this.noState == -1)
			;
		hasButton[2] = false;
		boolean hasAnyButton = hasButton[0] || hasButton[1] || hasButton[2];
		if (hasAnyButton) {
			gfx.setFont(this.font);
			int[][] choiceBounds = buildButtonBounds();
			for (int i = 0; i < choiceBounds.length; i++) {
				if (hasButton[i]) {
					choiceBounds[i][0] += adjustedBounds[0];
					choiceBounds[i][1] += adjustedBounds[1];
					// The highlighted button uses palette[3] and the others palette[7].
					int isSelected = this.choice == i ? 3 : 7;
					gfx.setColor(BlackjackCanvas.palette[isSelected]);
					gfx.drawRect(choiceBounds[i][0], choiceBounds[i][1], choiceBounds[i][2], choiceBounds[i][3]);
					drawText(gfx, buttonLabels[i], choiceBounds[i][0], choiceBounds[i][1], choiceBounds[i][2], choiceBounds[i][3], 65, null);
				}
			}
			// The message area loses the button height plus the 8 px margin, so text stays above
			// the buttons; with a 12 px font that is 20 + 8 = 28 px.
			adjustedBounds[3] -= choiceBounds[0][3] + 8;
		}
		if (!this.messages.isEmpty()) {
			String message = (String) this.messages.elementAt(0);
			// 3 px inset on each side and 8 px at top and bottom around the wrapped message.
			adjustedBounds[0] += 3;
			adjustedBounds[2] -= 6;
			adjustedBounds[1] += 8;
			adjustedBounds[3] -= 16;
			gfx.setColor(this.messageColor);
			gfx.setFont(this.font);
			Vector wrapped = new Vector();
			BlackjackScreen.wrapText(message, adjustedBounds[2], adjustedBounds[3], this.font, wrapped);
			drawText(gfx, message, adjustedBounds[0], adjustedBounds[1], adjustedBounds[2], adjustedBounds[3], this.alignment, wrapped);
		}
	}

	/**
	 * Draws m:ss, each part padded to two digits, so 75 seconds shows "01", ":", "15". The seconds
	 * always leave room for the colon, so digits do not shift while it blinks; anchor 20 is
	 * top-left.
	 */
	private void paintCountdown(Graphics gfx, int originX, int originY) {
		int[] clockBounds = this.bounds;
		int x = originX + clockBounds[0];
		int y = originY + clockBounds[1];
		Font clockFont = BlackjackCanvas.fonts[2];
		gfx.setFont(clockFont);
		gfx.setColor(BlackjackCanvas.palette[7]);
		int seconds = this.clockSeconds;
		int minutes = seconds / 60;
		int remainder = seconds % 60;
		String minuteText = minutes < 10 ? new StringBuffer().append("0").append(minutes).toString() : Integer.toString(minutes);
		String secondText = remainder < 10 ? new StringBuffer().append("0").append(remainder).toString() : Integer.toString(remainder);
		int colonWidth = clockFont.charWidth(':');
		int minuteWidth = clockFont.stringWidth(minuteText);
		gfx.drawString(minuteText, x, y, 20);
		if (colonVisible) {
			gfx.drawString(":", x + minuteWidth, y, 20);
		}
		gfx.drawString(secondText, x + colonWidth + minuteWidth, y, 20);
	}

	/**
	 * Layers are drawn in order over a frame: a top glow when the source is complete and idle,
	 * otherwise a level bar; a lower glow for the final pass; the moving marker; then the cover
	 * last.
	 */
	private void paintSpinnerIndicator(Graphics gfx, int originX, int originY) {
		int[] spinnerBounds = this.bounds;
		int x = originX + spinnerBounds[0];
		int y = originY + spinnerBounds[1];
		int[] frame = {0, 88, 48, 60};
		drawImage(gfx, x, y, frame[0], frame[1], frame[2], frame[3], BlackjackCanvas.getImage((byte) 1));
		short[] levelLayout = {2, 20, 2, 6};
		if (spinnerSource.isComplete() && spinnerIndex == -1) {
			short[] offset = {1, 20};
			int[] glow = {96, 88, 46, 35};
			drawImage(gfx, x + offset[0], y + offset[1], glow[0], glow[1], glow[2], glow[3], BlackjackCanvas.getImage((byte) 1));
		} else if (!spinnerSource.isComplete() && !spinnerFinal) {
			int level = spinnerSource.getLevel(levelLayout[3]);
			if (level >= 0) {
				int[] bar = {48, 134, 44, 1};
				// Each level raises the bar 2 px above y + 20.
				drawImage(gfx, x + levelLayout[0], y + levelLayout[1] - level * levelLayout[2], bar[0], bar[1], bar[2], bar[3],
						BlackjackCanvas.getImage((byte) 1));
			}
		}
		if (spinnerFinal) {
			short[] offset = {1, 60};
			int[] glow = {96, 88, 46, 35};
			drawImage(gfx, x + offset[0], y + offset[1], glow[0], glow[1], glow[2], glow[3], BlackjackCanvas.getImage((byte) 1));
		}
		if (spinnerIndex >= 0) {
			short[] step = {1, 21, 0, 4};
			if (spinnerSource.isComplete() && !spinnerFinal) {
				int[] glow = {96, 88, 46, 35};
				drawImage(gfx, x + step[0] + spinnerIndex * step[2], y + step[1] + spinnerIndex * step[3], glow[0], glow[1], glow[2],
						glow[3], BlackjackCanvas.getImage((byte) 1));
			} else {
				int[] marker = {67, 190, 45, 34};
				// The marker moves 4 px down per step from y + 21, so step 3 sits at y + 33.
				drawImage(gfx, x + step[0] + spinnerIndex * step[2], y + step[1] + spinnerIndex * step[3], marker[0], marker[1], marker[2],
						marker[3], BlackjackCanvas.getImage((byte) 2));
			}
		}
		int[] cover = {48, 88, 48, 35};
		drawImage(gfx, x, y, cover[0], cover[1], cover[2], cover[3], BlackjackCanvas.getImage((byte) 1));
	}

	private void paintBonusPanel(Graphics gfx, int originX, int originY) {
		int[] barBounds = {0, 0, 236, 60};
		// At progress 50 the 236 px bar is shifted 236 - 118 = 118 px left; when not running it
		// sits at 0.
		int slide = progressRunning ? barBounds[2] - barBounds[2] * progressValue / 100 : 0;
		drawImage(gfx, this.bounds[0] - slide, this.bounds[1], barBounds[0], barBounds[1], barBounds[2], barBounds[3], BlackjackCanvas.getImage((byte) 3));
		int[] shapeBounds = null;
		int[] buttonOffset = null;
		// The highlighted image is drawn only when a button is chosen and choices are enabled,
		// shifted by the same slide as the bar.
		if (!disabledChoice && buttonIndex >= 0) {
			shapeBounds = buttonBounds[buttonIndex];
			buttonOffset = buttonOffsets[buttonIndex];
		}
		if (shapeBounds != null) {
			drawImage(gfx, this.bounds[0] + buttonOffset[0] - slide, this.bounds[1] + buttonOffset[1], shapeBounds[0], shapeBounds[1], shapeBounds[2],
					shapeBounds[3], BlackjackCanvas.getImage((byte) 3));
		}
	}

	/**
	 * Disabled items are skipped. itemBounds must hold an entry for every item, which layoutItems
	 * provides; the selected item is filled with palette[10].
	 */
	private void paintMenuItem(Graphics gfx, int originX, int originY) {
		int[] menuBounds = new int[]{this.bounds[0] + originX, this.bounds[1] + originY};
		int itemCount = itemTexts.size();
		Vector wrapped = new Vector();
		for (int i = 0; i < itemCount; i++) {
			if (((Boolean) itemEnabled.elementAt(i)).booleanValue()) {
				int[] item = (int[]) itemBounds.elementAt(i);
				int itemX = item[0] + menuBounds[0];
				int itemY = item[1] + menuBounds[1];
				String text = (String) itemTexts.elementAt(i);
				if (selectedItem == i) {
					gfx.setColor(BlackjackCanvas.palette[10]);
				} else {
					gfx.setColor(BlackjackCanvas.palette[0]);
				}
				gfx.fillRect(itemX, itemY, item[2] - 1, item[3] - 1);
				gfx.setColor(BlackjackCanvas.palette[7]);
				gfx.drawRect(itemX, itemY, item[2] - 1, item[3] - 1);
				Font itemFont = BlackjackCanvas.fonts[0];
				gfx.setFont(itemFont);
				BlackjackScreen.wrapText(text, item[2], item[3], itemFont, wrapped);
				drawText(gfx, text, itemX, itemY, item[2], item[3], 65, wrapped);
			}
		}
	}

	/**
	 * Stacks enabled items downward, each as tall as its wrapped text plus 2 and overlapping the
	 * previous by 1 px so borders share a row. Disabled items get a {0, 0, -1, -1} placeholder so
	 * indices stay aligned. Example: height 100 and item heights 20 and 30 end at y 48, so the
	 * shift is 51 and the items start at 51 and 70.
	 */
	public void layoutItems(Vector vector) {
		int lastIndex = -1;
		vector.removeAllElements();
		int itemCount = this.itemTexts.size();
		Font iconFont = BlackjackCanvas.fonts[0];
		int itemX = this.bounds[2];
		int y = 0;
		Vector labelVector = new Vector();
		for (int i = 0; i < itemCount; i++) {
			if (((Boolean) this.itemEnabled.elementAt(i)).booleanValue()) {
				String label = (String) this.itemTexts.elementAt(i);
				// A height limit of 100000 leaves wrapping unconstrained vertically; element 1 of
				// the returned array is used as the text height.
				int itemHeight = BlackjackScreen.wrapText(label, itemX, 100000, iconFont, labelVector)[1] + 2;
				vector.addElement(new int[]{0, y, itemX, itemHeight});
				y += itemHeight - 1;
			} else {
				vector.addElement(new int[]{0, 0, -1, -1});
			}
		}
		// align the items to the bottom edge
		int shift = this.bounds[3] - y - 1;
		for (int i = 0; i < itemCount; i++) {
			if (((Boolean) this.itemEnabled.elementAt(i)).booleanValue()) {
				int[] itemBounds = (int[]) vector.elementAt(i);
				itemBounds[1] += shift;
				vector.setElementAt(itemBounds, i);
			}
		}
	}

	/**
	 * Searches forward from start + 1, then wraps to 0 up to start - 1. If no other item is
	 * enabled, the search stops at start, which is returned even if start itself is disabled.
	 * Example: four items with 0 and 2 enabled, start 2 gives 0.
	 */
	public int nextEnabledItem(int start) {
		int itemCount = this.itemTexts.size();
		int notFound = -1;
		int i;
		for (i = start + 1; i < itemCount && !isItemEnabled(i); i++)
			;
		if (i == itemCount) {
			for (i = 0; i < start && !isItemEnabled(i); i++)
				;
		}
		return i >= 0 && i < itemCount ? i : -1;
	}

	/**
	 * Mirror of nextEnabledItem: searches backward from start - 1, then wraps down from the last
	 * item to start + 1; start is returned when nothing else is enabled.
	 */
	public int previousEnabledItem(int start) {
		int itemCount = this.itemTexts.size();
		int notFound = -1;
		int i;
		for (i = start - 1; i >= 0 && !isItemEnabled(i); i--)
			;
		if (i < 0) {
			for (i = itemCount - 1; i > start && !isItemEnabled(i); i--)
				;
		}
		return i >= 0 && i < itemCount ? i : -1;
	}

	/**
	 * Acts only on a valid index that is currently disabled; clearing boundsDirty makes
	 * ensureItemsLaidOut redo the layout.
	 */
	public void enableItem(int i) {
		if (i >= 0 && i < this.itemTexts.size() && !((Boolean) this.itemEnabled.elementAt(i)).booleanValue()) {
			this.boundsDirty = false;
			this.itemEnabled.setElementAt(new Boolean(true), i);
			this.refresh();
		}
	}

	/**
	 * Moves the selection off the item being disabled before relaying out.
	 */
	public void disableItem(int i) {
		if (i >= 0 && i < this.itemTexts.size() && ((Boolean) this.itemEnabled.elementAt(i)).booleanValue()) {
			this.boundsDirty = false;
			this.itemEnabled.setElementAt(new Boolean(false), i);
			if (this.selectedItem == i) {
				this.selectedItem = this.nextEnabledItem(this.selectedItem);
			}
			this.refresh();
		}
	}

	/**
	 * Registers, shows and queues the menu; pendingAction 1 makes the next update reset it with a
	 * refresh.
	 */
	public void showPending() {
		this.setFocused(true);
		this.parent.addWidget(this);
		this.parent.showWidget(this);
		this.parent.queueAction(this);
		this.pendingAction = 1;
	}

	/**
	 * pendingAction 2 makes the next update unfocus the menu and remove it from the parent.
	 */
	public void finishPending() {
		this.parent.queueAction(this);
		this.parent.hideWidget(this);
		this.pendingAction = 2;
	}

	public void ensureItemsLaidOut() {
		if (!(this.boundsDirty)) {
			this.flushItems();
		}
	}

	public boolean isItemEnabled(int i) {
		return ((Boolean) this.itemEnabled.elementAt(i)).booleanValue();
	}

	/**
	 * Returns the text unchanged when it fits; otherwise it divides by 1000 up to three times with
	 * K, M, B and stops at the first form strictly narrower than barWidth. After B the result is
	 * returned even if still too wide. Division truncates, so "1999" becomes "1K". A non-numeric
	 * string makes Integer.valueOf throw NumberFormatException.
	 */
	static public String abbreviateNumber(String origValue, final int barWidth, Font font) {
		if (font.stringWidth(origValue) <= barWidth)
			return origValue;
		final char[] suffixes = {'K', 'M', 'B'};
		int value = Integer.valueOf(origValue).intValue();
		for (int count = 0; count < 3; count++) {
			value /= 1000;
			origValue = new StringBuffer().append(Integer.toString(value)).append(suffixes[count]).toString();
			if (font.stringWidth(origValue) < barWidth)
				break;
		}
		return origValue;
	}

	public void layoutPanel(int[] boxBounds) {
		this.parent.layoutPanel(boxBounds);
	}

	/**
	 * Asks for a relayout of the widget's own area in local coordinates; it does nothing before
	 * setBounds.
	 */
	public void refresh() {
		if (this.bounds == null)
			return;
		this.layoutPanel(new int[]{0, 0, this.bounds[2], this.bounds[3]});
	}

	/**
	 * Refreshes only when the flag actually changes.
	 */
	public void setActive(boolean b, boolean r) {
		if (this.active != b) {
			this.active = b;
			this.refresh();
		}
	}

	public void flushItems() {
		switch (type) {
		case 66:
			this.layoutItems(this.itemBounds);
			this.boundsDirty = true;
			break;
		default:
			break;
		}
	}

	/**
	 * The image button ignores -1 and plays its click sound before sending; the bar and the menu
	 * pass any id through unchanged.
	 */
	public void fireAction(int id) {
		switch (this.type) {
		case 54:
			if (id != -1) {
				BlackjackCanvas.playSound(actionId);
				this.parent.handleCommand(id);
			}
			break;
		case 65:
			this.parent.handleCommand(id);
			break;
		case 66:
			this.parent.handleCommand(id);
			break;
		default:
			break;
		}
	}

	/**
	 * Cards are spread evenly across the inner width: (81 - 33) / 2 = 24 px apart for three cards
	 * in an 81 px area. Cards with held set are composed from a blank face with rank, suit and pip
	 * glyphs; any other card uses the back sprite and clears shrink, which suppresses the value
	 * tab. The bet tab appears whenever the bet is non-zero.
	 */
	private void paintCardStack(Graphics gfx, Hand hand, int[] panelBounds, boolean isFront, boolean isRoomValue, boolean hasCount) {
		int[] cardFaceBounds = {34, 190, 33, 45};
		int shrink = 1;
		int numberOfCards = hand.cards.size();
		if (numberOfCards > 0) {
			if (isFront) {
				gfx.setColor(BlackjackCanvas.palette[7]);
				gfx.drawRect(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
			}
			// Inner card area inset 3 px horizontally and 2 px from the top; cards start 26 px
			// lower to leave room for the value tab.
			int[] cardBounds = {panelBounds[0] + 3, panelBounds[1] + 2, panelBounds[2] - 6 + 1, panelBounds[3] - 4 + 1};
			int stackX = cardBounds[0];
			int stackY = cardBounds[1] + 24 + 2;
			int horizontalPadding = (cardBounds[2] - cardFaceBounds[2]) / Math.max(1, numberOfCards - 1);
			for (int i = 0; i < numberOfCards; i++) {
				Card card = (Card) hand.cards.elementAt(i);
				byte rank = card.rank;
				byte suit = card.suit;
				if (card.held) {
					drawImage(gfx, stackX, stackY, cardFaceBounds[0], cardFaceBounds[1], cardFaceBounds[2], cardFaceBounds[3], BlackjackCanvas.getImage((byte) 2));
					int[] valueBounds = {0, 164, 13, 13};
					// Rank glyphs are 13 px apart, so rank 5 starts at x 52; suits 3 and 4 use row
					// 0 and the others row 13.
					int valueX = valueBounds[2] * (rank - 1);
					int valueY = suit != 3 && suit != 4 ? valueBounds[3] : 0;
					short[] valueOffset = {1, 2};
					drawImage(gfx, stackX + valueOffset[0], stackY + valueOffset[1], valueBounds[0] + valueX, valueBounds[1] + valueY, valueBounds[2],
							valueBounds[3], BlackjackCanvas.getImage((byte) 2));
					int[] suitBounds = {169, 164, 13, 13};
					// Suit glyph column is 169 + 13 * (suit - 1).
					int suitX = suitBounds[0] + suitBounds[2] * (suit - 1);
					short[] suitOffset = {1, 16};
					drawImage(gfx, stackX + suitOffset[0], stackY + suitOffset[1], suitX, suitBounds[1], suitBounds[2], suitBounds[3],
							BlackjackCanvas.getImage((byte) 2));
					int[] pipBounds = {0, 0, 17, 41};
					if (pipBounds[2] > 0 && pipBounds[3] > 0) {
						int pipX = pipBounds[2] * (rank - 1);
						// Pip rows run in reverse suit order: suit 4 is row 0, suit 1 is row 123.
						int pipY = pipBounds[3] * (4 - suit);
						short[] pipOffset = {14, 2};
						drawImage(gfx, stackX + pipOffset[0], stackY + pipOffset[1], pipBounds[0] + pipX, pipBounds[1] + pipY, pipBounds[2],
								pipBounds[3], BlackjackCanvas.getImage((byte) 2));
					}
				} else {
					int[] backBounds = {0, 190, 34, 45};
					drawImage(gfx, stackX, stackY, backBounds[0], backBounds[1], backBounds[2], backBounds[3], BlackjackCanvas.getImage((byte) 2));
					shrink = 0;
				}
				// Advance the card's x-position for the next.
				stackX += horizontalPadding;
			}
			// Draw the hand value.
			if (shrink != 0 && numberOfCards > 1) {
				int[] valueTab = {69, 161, 28, 22};
				int tabX = (cardBounds[2] - valueTab[2]) / 2;
				// With showCount the tab sits in the 28 px gap left of the cards; otherwise it is
				// centred above them, lower for the dealer.
				if (showCount) {
					drawImage(gfx, cardBounds[0] - 28, cardBounds[1] + 24, valueTab[0], valueTab[1], valueTab[2], valueTab[3], BlackjackCanvas.getImage((byte) 1));
					Font font = BlackjackCanvas.fonts[0];
					int color = BlackjackCanvas.palette[7];
					gfx.setFont(font);
					gfx.setColor(color);
					drawText(gfx, Integer.toString(hand.getValue()), cardBounds[0] - 28, cardBounds[1] + 24, valueTab[2], valueTab[3], 65, null);
				} else {
					drawImage(gfx, cardBounds[0] + tabX, cardBounds[1] + (hasCount ? 24 : 1), valueTab[0], valueTab[1], valueTab[2], valueTab[3],
							BlackjackCanvas.getImage((byte) 1));
					Font font = BlackjackCanvas.fonts[0];
					int color = BlackjackCanvas.palette[7];
					gfx.setFont(font);
					gfx.setColor(color);
					drawText(gfx, Integer.toString(hand.getValue()), cardBounds[0] + tabX, cardBounds[1] + (hasCount ? 24 : 1), valueTab[2], valueTab[3], 65,
							null);
				}
			}
			// Draw the bet.
			if (hand.bet != 0) {
				int[] betTab = {0, 161, 58, 22};
				int tabX = (cardBounds[2] - betTab[2]) / 2;
				drawImage(gfx, cardBounds[0] + tabX, cardBounds[1] + 72, betTab[0], betTab[1], betTab[2], betTab[3], BlackjackCanvas.getImage((byte) 1));
				String betLabel = Integer.toString(hand.bet);
				Font labelFont = BlackjackCanvas.fonts[0];
				// The width of "$$" is kept free for the dollar sign and a margin, and the number
				// is shortened to fit the rest.
				int maxWidth = betTab[2] - labelFont.stringWidth("$$");
				String betText = new StringBuffer().append("$").append(abbreviateNumber(betLabel, maxWidth, labelFont)).toString();
				int color = BlackjackCanvas.palette[7];
				gfx.setFont(labelFont);
				gfx.setColor(color);
				drawText(gfx, betText, cardBounds[0] + tabX, cardBounds[1] + 72, betTab[2], betTab[3], 65, null);
			}
		}
	}

	/**
	 * Every hand counts as at least two cards. Each hand's first card costs 6 + 33 px, and the
	 * remaining width is shared by the extra cards at up to 24 px each. Example: 200 px and hands
	 * of 2 and 3 cards give 122 / 3, capped to 24, so the widths are 63 and 87. A hovering hand
	 * gains 8 px per step.
	 */
	private void computeCardWidths(int handMaxBw, Vector meta) {
		int hidx = -1;
		int player = this.cardRow.hands.size();
		int[] cardBackBounds = {34, 190, 33, 45};
		int whandWidth = cardBackBounds[2];
		int maxCount = 0;
		for (int i = 0; i < player; i++) {
			Hand hnd = (Hand) this.cardRow.hands.elementAt(i);
			maxCount += Math.max(hnd.cards.size(), 2);
		}
		int defaultWidth = handMaxBw - player * (6 + whandWidth);
		int unitWidth = 0;
		if (maxCount > player)
			unitWidth = Math.min(defaultWidth / (maxCount - player), 24);
		meta.removeAllElements();
		for (int i = 0; i < player; i++) {
			Hand hnd = (Hand) this.cardRow.hands.elementAt(i);
			int cardCount = Math.max(hnd.cards.size(), 2);
			int w = 6 + whandWidth + unitWidth * (cardCount - 1);
			if (this.hoverCard == i && this.hoverStep != -1) {
				w += this.hoverStep * 8;
			}
			meta.addElement(new Integer(w));
		}
	}

	/**
	 * Starts the widening at step 0; update advances it to 3, then calls onHoverFinished.
	 */
	public void setHoverCard(int i) {
		this.hoverCard = i;
		this.hoverStep = 0;
	}

	/**
	 * Maps speed 1 to 4 onto the same step count; any other value gives -1.
	 */
	public int getSpinnerStep() {
		int step = -1;
		int[] steps = {1, 2, 3, 4};
		switch (SaveManager.speed) {
		case 1:
			step = steps[0];
			break;
		case 2:
			step = steps[1];
			break;
		case 3:
			step = steps[2];
			break;
		case 4:
			step = steps[3];
			break;
		default:
			break;
		}
		return step;
	}

	/**
	 * update advances the index one step per call from here.
	 */
	public void startSpinner() {
		spinnerIndex = 0;
		refresh();
	}

	/**
	 * Starts the bar rising from 0; when it reaches 100, update shows it with button 4
	 * highlighted.
	 */
	public void startProgressUp() {
		this.progressRunning = true;
		this.progressIncreasing = true;
		this.setFocused(true);
		this.progressValue = 0;
		this.parent.addWidget(this);
	}

	/**
	 * Starts the bar falling from 100 with no highlighted button; update removes it once it passes
	 * below 0.
	 */
	public void startProgressDown() {
		this.progressRunning = true;
		this.progressIncreasing = false;
		this.buttonIndex = -1;
		this.progressValue = 100;
		this.parent.addWidget(this);
	}

	/**
	 * The array is kept, not copied, so startSlide's writes to width and height reach the caller's
	 * array; labels rewrap immediately.
	 */
	public void setBounds(int[] widgetBounds) {
		this.bounds = widgetBounds;

		switch (this.type) {
		case 51:
			this.layoutText();
			break;
		default:
			break;
		}
	}

	/**
	 * For the animated types, gaining focus registers the widget with the parent and losing it
	 * removes and hides it; the menu also drops any pending action.
	 */
	public void setFocused(boolean focused) {
		switch (this.type) {
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 67:
			boolean wasFocused = this.focused;
			this.updateFocus(focused);

			if (focused) {
				if (!(wasFocused)) {
					this.parent.addWidget(this);
				}
			} else {
				if (wasFocused) {
					this.parent.removeWidget(this);
					this.parent.hideWidget(this);
				}
			}
			break;
		case 66:
			this.pendingAction = -1;

			this.updateFocus(focused);
			break;
		default:
			this.updateFocus(focused);
			break;
		}
	}

	/**
	 * Refreshes only on change; losing focus while active hands focus to the next widget.
	 */
	private void updateFocus(boolean focused) {
		if (this.focused != focused) {
			this.focused = focused;
			this.refresh();
			if (!(focused) && this.active) {
				this.parent.moveForward();
			}
		}
	}

	public void handleKey(int code, int keyCode) {
		boolean keyHandled;

		switch (this.type) {
		case 62:
		case 67:
			keyHandled = false;

			// Choice keys work only when both buttons exist and the panel is fully shown.
			if (this.yesState != -1 && this.noState != -1 && this.animState == 3) {
				switch (code) {
				case 2: // left
				case 5: // right
					if (this.choice == this.yesState) {
						this.choice = this.noState;
					} else {
						this.choice = this.yesState;
					}
					this.swapChoice();
					keyHandled = true;
					break;
				case 8: // fire
					// Starts the slide-out, then reports 1015 for Yes and 1016 for any other
					// choice.
					this.resetSlide();
					if (this.choice == this.yesState) {
						this.parent.handleCommand(1015);
					} else {
						this.parent.handleCommand(1016);
					}
					keyHandled = true;
					break;
				default:
					break;
				}
			} else {
				// Message-only panels: fire before the slide-out skips ahead, and fire during the
				// closing wait of the last message sends 1014 at once.
				if (this.cancelState != -1) {
					switch (code) {
					case 8: // fire
						if (this.animState <= 3) {
							this.resetSlide();
						}
						if (this.animState == 5 && this.messages.size() == 1) {
							this.parent.handleCommand(1014);
						}
						keyHandled = true;
						break;
					default:
						break;
					}
				}
			}

			if (!(keyHandled)) {
				this.handleCommonKey(code);
			}
			break;
		case 65:
			// Digits 0 to 9 arriving with code -101 go straight to placeBet; this needs the parent
			// to be a BlackjackScreen.
			if (code == -101 && keyCode <= 9 && keyCode >= 0) {
				((BlackjackScreen) this.parent).placeBet(keyCode);
			} else {
				if (this.buttonIndex != -1 && !(this.disabledChoice)) {
					switch (code) {
					case 2: // left
						// Left and right keep buttonIndex within 0 to 4 without wrapping.
						if (this.buttonIndex > 0) {
							this.buttonIndex--;
						}
						break;
					case 5: // right
						if (this.buttonIndex < 4) {
							this.buttonIndex++;
						}
						break;
					case 8: // fire
						this.fireAction(this.getActionId());
						break;
					default:
						break;
					}
				}
			}
			break;
		case 66:
			keyHandled = false;
			int nextStep;

			switch (code) {
			case 1: // up
				nextStep = this.previousEnabledItem(this.selectedItem);

				// Selection moves only when the helper returns a different index; wrap-around
				// comes from the helpers.
				if (nextStep != this.selectedItem) {
					this.selectedItem = nextStep;
					keyHandled = true;
				}
				break;
			case 6: // down
				nextStep = this.nextEnabledItem(this.selectedItem);

				if (nextStep != this.selectedItem) {
					this.selectedItem = nextStep;
					keyHandled = true;
				}
				break;
			case 8: // fire
				// Fires the selected item's value, and only for an index inside the list.
				if (this.selectedItem >= 0 && this.selectedItem < this.itemValues.size()) {
					this.fireAction(((Integer) this.itemValues.elementAt(this.selectedItem)).intValue());
				}
				keyHandled = true;
				break;
			default:
				this.handleCommonKey(code);
				break;
			}

			if (keyHandled) {
				this.refresh();
			}
			break;
		default:
			this.handleCommonKey(code);
			break;
		}
	}

	/**
	 * Maps arrows to focus moves according to mode; fire on an image button sends selectedIndex.
	 */
	private void handleCommonKey(int code) {
		switch (code) {
		case 1: // up
			if (this.mode == 2 || this.mode == 3) {
				if (this.parent != null) {
					this.parent.moveBack();
				}
			}
			break;
		case 2: // left
			if (this.mode == 1 || this.mode == 3) {
				if (this.parent != null) {
					this.parent.moveBack();
				}
			}
			break;
		case 5: // right
			if (this.mode == 1 || this.mode == 3) {
				if (this.parent != null) {
					this.parent.moveForward();
				}
			}
			break;
		case 6: // down
			if (this.mode == 2 || this.mode == 3) {
				if (this.parent != null) {
					this.parent.moveForward();
				}
			}
			break;
		case 8: // fire
			if (this.type == 54) {
				this.parent.handleCommand(this.selectedIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps the label into lines within the current bounds; bounds must be set first.
	 */
	public void layoutText() {
		int[] textBounds = this.bounds;
		int h = textBounds[3];
		int cbw = textBounds[2];
		BlackjackScreen.wrapText(this.label, cbw, h, this.font, this.lines);
	}

	/**
	 * Changes are detected only by comparing the new rectangle with the current one through
	 * sameBounds.
	 */
	public void setImage(byte imageIndex, int[] imageBounds) {
		if (!(sameBounds(imageBounds, this.imageBounds))) {
			this.imageIndex = imageIndex;
			this.imageBounds = imageBounds;
			this.refresh();
		}
	}

	public void update() {
		switch (type) {
		case 61:
			// Hover animation: steps 0 to 2 grow by one per update with a refresh; the update
			// after step 3 ends the hover and notifies the screen.
			if (hoverCard != -1) {
				if (hoverStep != -1) {
					if (hoverStep < 3) {
						hoverStep++;
						refresh();
						break;
					}
					hoverStep = -1;
					((BlackjackScreen) this.parent).onHoverFinished();
				}
				break;
			}
			hoverStep = -1;
			break;
		case 62:
		case 67: {
			// Timeline from startTime: an optional delay of waitDuration / 2 for the first message
			// without buttons, slide-in for slideStartX, shown for pauseDuration, slide-out for
			// slideDuration, then waitDuration for a last message without buttons. Example with
			// 1000, 200, 2000, 300: slide-in 500 to 700, shown to 2700, out to 3000, finished
			// after 4000.
			long now = System.currentTimeMillis();
			int[] panelBounds = this.bounds;
			long elapsed = now - startTime;
			int phaseStart = 0;
			int previousOffset = offsetY;
			if (animState == 1) {
				if (yesState == -1 && noState == -1) {
					// During the delay the panel is held fully hidden.
					if (elapsed >= phaseStart && elapsed > waitDuration / 2) {
						animState = 2;
					} else {
						offsetY = -panelBounds[3];
					}
				} else {
					animState = 2;
				}
			}
			// messageShown is set only by startSlide, so messages reached through advanceMessage
			// skip the delay.
			if (yesState == -1 && noState == -1 && messageShown) {
				phaseStart += waitDuration / 2;
			}
			// slide in
			if (animState == 2) {
				if (elapsed >= phaseStart && elapsed < phaseStart + slideStartX) {
					int hidden = -panelBounds[3];
					// Interpolates from -height to 0; with height 135, 100 ms into a 200 ms slide
					// gives -135 + 13500 / 200 = -68.
					offsetY = (int) (hidden + -hidden * (elapsed - phaseStart) / slideStartX);
				} else {
					animState = 3;
				}
			}
			int pauseStart = phaseStart + slideStartX;
			// shown
			if (animState == 3) {
				if (pauseDuration != -1) {
					if (elapsed >= pauseStart && elapsed < pauseStart + pauseDuration) {
						offsetY = 0;
					} else {
						animState = 4;
					}
				} else {
					// With pauseDuration -1 the panel stays shown until a key calls resetSlide.
					offsetY = 0;
				}
			}
			int slideOutStart = pauseStart + pauseDuration;
			// slide out
			if (animState == 4) {
				if (elapsed >= slideOutStart && elapsed < slideOutStart + slideDuration) {
					// Moves linearly from 0 to -height over slideDuration.
					offsetY = (int) (-panelBounds[3] * (elapsed - slideOutStart) / slideDuration);
				} else {
					animState = 5;
					offsetY = -panelBounds[3];
				}
			}
			int waitStart = slideOutStart + slideDuration;
			if (animState == 5) {
				if (yesState == -1 && noState == -1 && messages.size() == 1) {
					if (elapsed >= waitStart && elapsed > waitDuration + waitStart) {
						animState = -1;
					}
				} else {
					animState = -1;
				}
			}
			if (yesState == -1 && noState == -1 && messages.size() == 1) {
				int waitEnd = waitStart + waitDuration;
			}
			// At the end of the last message, a panel without buttons reports 1014 and then
			// unfocuses; otherwise the next queued message starts sliding in.
			if (animState == -1) {
				if (messages.size() == 1) {
					if (yesState == -1 && noState == -1) {
						this.parent.handleCommand(1014);
					}
					setFocused(false);
					break;
				}
				advanceMessage();
				break;
			}
			// Repaints only when the offset moved.
			if (offsetY != previousOffset) {
				refresh();
			}
			break;
		}
		case 63: {
			long now = System.currentTimeMillis();
			// Counts whole seconds only; setting lastTick to now afterwards drops the fraction, so
			// 1.7 s counts as one second.
			int passed = (int) ((now - lastTick) / 1000L);
			if (passed == 0) {
				if (!colonVisible) {
					colonVisible = true;
					refresh();
				}
				break;
			}
			BlackjackScreen screen = (BlackjackScreen) this.parent;
			clockSeconds -= passed;
			// Each of the last ten seconds plays the tick sound.
			if (clockSeconds > 0 && clockSeconds <= 10) {
				BlackjackCanvas.playSound(BlackjackCanvas.tickSound);
			}
			// At zero the clock is clamped, paused, unfocused and removed, and 1018 is sent
			// instead of the per-second 1017.
			if (clockSeconds <= 0) {
				clockSeconds = 0;
				pauseClock();
				setFocused(false);
				screen.removeWidget(this);
				screen.handleCommand(1018);
				break;
			}
			lastTick = now;
			colonVisible = false;
			refresh();
			screen.handleCommand(1017);
			break;
		}
		case 64: {
			int spinnerStep = getSpinnerStep();
			// At the last step a source with an extra pass restarts once with spinnerFinal set;
			// otherwise the spinner goes idle and the screen is told.
			if (spinnerIndex >= spinnerStep) {
				if (spinnerSource.hasExtraPass() && !spinnerDone) {
					spinnerDone = true;
					spinnerFinal = true;
					startSpinner();
					break;
				}
				spinnerIndex = -1;
				refresh();
				((BlackjackScreen) this.parent).onSpinnerFinished();
				break;
			}
			if (spinnerIndex >= 0 && spinnerIndex < spinnerStep) {
				spinnerIndex++;
				refresh();
			}
			break;
		}
		case 65:
			if (progressRunning) {
				// Steps per speed setting: 4, 8, 12 or 16.
				int steps = 0;
				switch (SaveManager.speed) {
				case 1:
					steps = 4;
					break;
				case 2:
					steps = 8;
					break;
				case 3:
					steps = 12;
					break;
				case 4:
					steps = 16;
					break;
				default:
					break;
				}
				if (progressIncreasing) {
					// Advances by width / steps per update against a limit of 100. With width 236
					// and speed 2 that is 29 per update, clamped to 100 on the fourth.
					progressValue += this.bounds[2] / steps;
					// On reaching 100 the bar stops, highlights button 4 with choices enabled, and
					// is shown and queued before the screen is told.
					if (progressValue >= 100) {
						progressValue = 100;
						progressRunning = false;
						buttonIndex = 4;
						disabledChoice = false;
						this.parent.showWidget(this);
						this.parent.queueAction(this);
						((BlackjackScreen) this.parent).onProgressShown();
					}
				} else {
					// Falls by the same amount; with width 236 and speed 4 that is 14 per update,
					// so 100 passes below 0 on the eighth update.
					progressValue -= this.bounds[2] / steps;
					if (progressValue < 0) {
						progressValue = 0;
						progressRunning = false;
						setFocused(false);
						this.parent.removeWidget(this);
					}
				}
				refresh();
			}
			break;
		case 66: {
			// Consumes a pending action from showPending or finishPending once and refreshes when
			// one was present.
			byte previous = this.pendingAction;
			switch (this.pendingAction) {
			case 1:
				this.pendingAction = -1;
				break;
			case 2:
				this.pendingAction = -1;
				setFocused(false);
				this.parent.removeWidget(this);
				break;
			default:
				break;
			}
			if (previous != this.pendingAction) {
				refresh();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Replaces the queue with one message; repeat sets pauseDuration to -1 so it stays shown until
	 * a key closes it.
	 */
	public void showMessage(String message, int messageColor, Font font, int alignment, boolean repeat) {
		messages.removeAllElements();
		messages.addElement(message);

		if (repeat) {
			pauseDuration = -1;
		}

		startSlide(messageColor, font, alignment, repeat);
	}

	/**
	 * Replaces the text, colour and font without restarting the animation or refreshing.
	 */
	public void setMessage(String message, int bonusContext, Font hapticFeedback) {
		this.messages.removeAllElements();
		this.messages.addElement(message);

		this.font = hapticFeedback;
		this.messageColor = bonusContext;
	}

	public void setChoiceStates(byte yesState, byte noState, byte cancelState, byte choice) {
		this.yesState = yesState;
		this.noState = noState;
		this.cancelState = cancelState;
		this.choice = choice;
	}

	public void clearMessages() {
		messages.removeAllElements();
	}

	public void addMessage(String message) {
		messages.addElement(message);
	}

	/**
	 * Starts a message-only slide: both button states -1, cancel and choice 2, hidden in phase 1.
	 * Type 62 forces its size to 105 by 135, writing into the bounds array. Bounds and
	 * setSlideTiming must be set before this call.
	 */
	public void startSlide(int messageColor, Font font, int alignment, boolean repeat) {
		this.messageColor = messageColor;
		this.font = font;
		this.alignment = alignment;

		this.noState = -1;
		this.yesState = -1;

		this.cancelState = 2;
		this.choice = 2;
		this.repeatMessage = repeat;
		this.startTime = System.currentTimeMillis();

		int[] panelBounds = this.bounds;

		if (this.type == 62) {
			panelBounds[2] = 105;
			panelBounds[3] = 135;
		}

		this.offsetY = -panelBounds[3];
		this.animState = 1;

		this.parent.addWidget(this);
		this.setActive(false, true);
		this.visible = true;
		this.messageShown = true;

		this.setFocused(true);
		this.refresh();
	}

	/**
	 * Starts a Yes/No panel with Yes preselected, beginning at the slide-in phase without the
	 * initial delay; the shown phase still uses pauseDuration.
	 */
	public void startSlideWithChoices(String message, int messageColor, Font font) {
		this.messages.removeAllElements();
		this.messages.addElement(message);
		this.messageColor = messageColor;

		this.font = font;
		this.alignment = 65;

		this.yesState = 0;
		this.noState = 1;
		this.cancelState = -1;
		this.choice = 0;

		this.repeatMessage = true;
		this.startTime = System.currentTimeMillis();

		int[] panelBounds = this.bounds;

		if (this.type == 62) {
			panelBounds[2] = 105;
			panelBounds[3] = 135;
		}

		this.offsetY = -panelBounds[3];
		this.animState = 2;

		this.parent.addWidget(this);
		this.parent.showWidget(this);
		this.parent.queueAction(this);
		this.visible = true;

		this.setFocused(true);
		this.refresh();
	}

	/**
	 * Arguments in milliseconds: slide-in length, pause (-1 to hold), slide-out length and closing
	 * wait.
	 */
	public void setSlideTiming(int startX, int pause, int duration, int wait) {
		this.slideStartX = startX;
		this.pauseDuration = pause;
		this.slideDuration = duration;
		this.waitDuration = wait;
	}

	public int[] getSlideTiming() {
		return new int[]{this.slideStartX, this.pauseDuration, this.slideDuration, this.waitDuration};
	}

	/**
	 * Returns panel-relative rectangles for Yes, No and Continue, each the label width plus 6 by
	 * the font height plus 8, sitting 8 px above the bottom. Example: width 105, height 135, 12 px
	 * font, 20 px "Yes" gives {13, 107, 26, 20}. font must be set.
	 */
	private int[][] buildButtonBounds() {
		int[] panelBounds = this.bounds;
		int height = font.getHeight();
		int[][] result = new int[3][];
		int bottomMargin = 8;
		int verticalPadding = 8;
		int horizontalPadding = 3;
		int buttonHeight = height + verticalPadding;
		// horizontal slots in quarters of the panel width
		int[] slots = {1, 3, 2};
		for (int i = 0; i < 3; i++) {
			result[i] = new int[4];
			int labelWidth = font.stringWidth(buttonLabels[i]);
			result[i][2] = labelWidth + horizontalPadding * 2;
			result[i][3] = buttonHeight;
			result[i][0] = slots[i] * panelBounds[2] / 4 - result[i][2] / 2;
			result[i][1] = panelBounds[3] - buttonHeight - bottomMargin;
		}
		return result;
	}

	/**
	 * lastTick is set before resuming so the first update measures from now; resumeClock acts only
	 * when the clock is paused.
	 */
	public void startClock(int timeSeconds) {
		this.clockSeconds = timeSeconds;
		this.lastTick = System.currentTimeMillis();
		this.resumeClock();
		this.setFocused(true);
	}

	/**
	 * Unregisters the clock so it stops ticking until resumeClock.
	 */
	public void pauseClock() {
		if (!(this.clockPaused)) {
			this.clockPaused = true;
			this.parent.removeWidget(this);
		}
	}

	/**
	 * Resetting lastTick keeps the paused time from being counted.
	 */
	public void resumeClock() {
		if (this.clockPaused) {
			this.clockPaused = false;
			this.colonVisible = false;
			this.lastTick = System.currentTimeMillis();
			this.parent.addWidget(this);
		}
	}

	/**
	 * -1 without a chosen button, 1005 while choices are disabled, otherwise the mapped command;
	 * button 4 gives 1003.
	 */
	public int getActionId() {
		if (this.buttonIndex >= 0) {
			if (this.disabledChoice) {
				return 1005;
			}
			return actionIds[this.buttonIndex];
		}
		return -1;
	}

	/**
	 * Appends an enabled item to the three parallel lists and returns its index; itemBounds is
	 * rebuilt on the next ensureItemsLaidOut because boundsDirty is cleared.
	 */
	public int addItem(String item, int value) {
		this.boundsDirty = false;
		this.itemTexts.addElement(item);
		this.itemValues.addElement(new Integer(value));
		this.itemEnabled.addElement(new Boolean(true));

		int index = this.itemTexts.size() - 1;
		return index;
	}

}
