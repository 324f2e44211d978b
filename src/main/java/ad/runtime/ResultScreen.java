package ad.runtime;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.iMidlet;

// A Form built from the ad runtime's screen markup (one of AdRuntime's texts or an ad block's body)
final class ResultScreen implements CommandListener, ItemCommandListener {

	// The screens pushed on AdRuntime's screen stack, bottom first: only ResultScreen pushes and pops it;
	// AdRuntime empties both when it goes on to an ad or the game
	static final Vector pushedScreens = new Vector();

	/**
	 * Indexed by the runtime's localeIndex.
	 */
	private static final String[] proceedLabels = { "Далее", "Proceed" };

	private final String markup;
	final CacheEntry entry;
	final iMidlet midlet;
	private final AdRuntime runtime;
	final byte action;
	final Hashtable targets;     // each command of the form and its items: its target
	final Hashtable commandItems; // an item's default command: its item
	public MarkupForm form;

	ResultScreen(String markup, iMidlet midlet, AdRuntime runtime, byte action) {
		this(markup, null, midlet, runtime, action);
	}

	ResultScreen(CacheEntry entry, iMidlet midlet, AdRuntime runtime, byte action) {
		this(entry.body, entry, midlet, runtime, action);
		// Marks the block as on screen, so that a later setUsed(true) counts this showing.
		entry.setReady(true);
	}

	private ResultScreen(String markup, CacheEntry entry, iMidlet midlet, AdRuntime runtime, byte action) {
		this.markup = markup;
		this.entry = entry;
		this.midlet = midlet;
		this.runtime = runtime;
		this.action = action;
		this.targets = new Hashtable();
		this.commandItems = new Hashtable();
	}

	// The Form of this screen; built once, so a screen shown again keeps what was typed into it
	public final Displayable build() {
		if (this.form == null) {
			this.form = new MarkupForm(this.midlet.fxGetAppName());
			parse();
		}
		// Takes up edits made on screen and shows values set in code, each time the form is shown.
		this.form.syncAll();
		return this.form;
	}

	// Items are separated by ';' and their fields by ':'
	private void parse() {
		boolean canLeave = false;
		Tokenizer items = new Tokenizer(this.markup, ';');
		String item;
		while ((item = items.nextToken()) != null) {
			if (item.length() == 0) {
				continue;
			}
			Tokenizer fields = new Tokenizer(item, ':');
			char kind = item.charAt(0);
			// Drops the first field; only its first character chose the kind.
			fields.nextToken();
			if (kind == 'S') {
				// S:align:text
				int layout = layoutOf(fields.nextToken());
				StringItem text = new StringItem(null, next(fields));
				text.setLayout(layout);
				this.form.append(text);
			} else if (kind == 'Q' || kind == 'N') {
				// Q:align:label:A:command label:target (link), N:... (button)
				int layout = layoutOf(fields.nextToken());
				StringItem link = new StringItem(null, next(fields), kind == 'Q' ? Item.HYPERLINK : Item.BUTTON);
				link.setLayout(layout);
				// canLeave records whether any command reaches "+exit" or "+return".
				canLeave |= addItemCommand(link, link.getText(), fields);
				this.form.append(link);
			} else if (kind == 'I') {
				// I:align:path:A:label:target, path "/..." a resource, a number the record store "image3" + number
				int layout = layoutOf(fields.nextToken());
				Image image = loadImage(next(fields));
				// loadImage returns null when the image cannot be loaded.
				ImageItem picture = new ImageItem(null, image, layout, "");
				picture.setLayout(layout);
				canLeave |= addItemCommand(picture, null, fields);
				this.form.append(picture);
			} else if (kind == 'T') {
				// T:label:name:type
				String label = next(fields);
				String name = next(fields);
				TextField input = new TextField(label, "", 64, constraintsOf(next(fields)));
				input.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
				this.form.append(input);
				this.form.fields.addElement(new Field(name, input));
			} else if (kind == 'L') {
				// L:align:title:name:option|option...:value|value...
				int layout = layoutOf(fields.nextToken());
				String title = next(fields);
				String name = next(fields);
				String[] labels = split(next(fields), '|');
				String[] values = split(next(fields), '|');
				// "untitled" gives the ChoiceGroup no title.
				if ("untitled".equals(title)) {
					title = null;
				}
				ChoiceGroup choice;
				Field field;
				if (labels.length == 1 && values.length == 1 && ("1".equals(values[0]) || "0".equals(values[0]))) {
					// one option whose value field is a state, "1" or "0", is a check box with that initial state
					choice = new ChoiceGroup(title, ChoiceGroup.MULTIPLE, labels, null);
					choice.setSelectedIndex(0, "1".equals(values[0]));
					field = new Field(name, choice, null);
				} else {
					choice = new ChoiceGroup(title, ChoiceGroup.POPUP, labels, null);
					String[] choiceValues = new String[labels.length];
					for (int i = 0; i < labels.length; i++) {
						// An option without its own value uses its label. Example: options a|b|c,
						// values 1|2 → values 1, 2, c.
						choiceValues[i] = (i < values.length) ? values[i] : labels[i];
					}
					field = new Field(name, choice, choiceValues);
				}
				choice.setLayout(layout);
				this.form.append(choice);
				this.form.fields.addElement(field);
			} else if (kind == 'A') {
				// A:label:priority:target
				String label = next(fields);
				int priority;
				try {
					priority = Integer.parseInt(next(fields));
				} catch (NumberFormatException e) {
					// A priority that is not a number becomes 1.
					priority = 1;
				}
				String target = next(fields);
				addScreenCommand(label, priority, target);
				canLeave |= leavesScreen(target);
			}
		}
		if (!canLeave) {
			// nothing on the screen goes on or back: a command goes on with the screen's action
			Command proceed = new Command(proceedLabels[this.runtime.localeIndex], Command.OK, 1);
			// "+exit" hands the form's values to AdRuntime with this screen's action.
			this.targets.put(proceed, "+exit");
			this.form.addCommand(proceed);
		}
		this.form.setCommandListener(this);
	}

	// A:label:target after the item's own fields makes the item's default command
	private boolean addItemCommand(Item item, String text, Tokenizer fields) {
		if (!"A".equals(fields.nextToken())) {
			return false;
		}
		String label = next(fields);
		String target = next(fields);
		Command command = new Command(label, Command.ITEM, 1);
		this.targets.put(command, target);
		this.commandItems.put(command, item);
		item.setDefaultCommand(command);
		item.setItemCommandListener(this);
		// a phone that does not focus links, buttons or images (MicroEmulator's forms do not)
		// could not reach that command: the form offers it too, named after the item
		addScreenCommand((text == null || text.length() == 0) ? label : text, 2, target);
		return leavesScreen(target);
	}

	// A command of the form; one with the label and target of a command already there is left out
	private void addScreenCommand(String label, int priority, String target) {
		for (java.util.Enumeration e = this.targets.keys(); e.hasMoreElements();) {
			Command other = (Command) e.nextElement();
			// Item commands are skipped here, so the form copy of an item command is still added.
			if (!this.commandItems.containsKey(other) && other.getLabel().equals(label) && target.equals(this.targets.get(other))) {
				return;
			}
		}
		int type = Command.SCREEN;
		// Matched by prefix, so "+return|3" is a BACK command too.
		if (target.startsWith("+return")) {
			type = Command.BACK;
		} else if (target.startsWith("+exit")) {
			type = Command.OK;
		}
		Command command = new Command(label, type, priority);
		this.targets.put(command, target);
		this.form.addCommand(command);
	}

	public final void commandAction(Command command, Displayable displayable) {
		perform((String) this.targets.get(command));
	}

	public final void commandAction(Command command, Item item) {
		perform((String) this.targets.get(command));
	}

	private void perform(String target) {
		if (target == null || target.length() == 0) {
			return;
		}
		// A target is '|'-separated: its kind, then arguments. A target starting with "http" is
		// opened whole.
		Tokenizer parts = new Tokenizer(target, '|');
		String kind = parts.nextToken();
		if (kind.equals("+return")) {
			String number = parts.nextToken();
			if (number == null || number.length() == 0) {
				goBack();
			} else {
				returnTo(Byte.parseByte(number));
			}
		} else if (kind.equals("+more")) {
			byte number = Byte.parseByte(parts.nextToken());
			// Pushed before pushScreen, so a "+return" on the new screen finds this one under it.
			pushedScreens.addElement(this);
			try {
				this.runtime.pushScreen(this, number);
			} catch (RuntimeException e) {
				// AdRuntime has no screen for that number: come back here
				pushedScreens.removeElement(this);
				// Also removes this screen again, keeping both stacks the same height.
				this.runtime.popScreen();
			}
		} else if (kind.equals("+exit")) {
			this.runtime.handleCommand(collectValues(), this.action, this.entry);
		} else if (kind.equals("+sms")) {
			String to = next(parts);
			String text = next(parts);
			openUrl("sms:".concat(to).concat("?body=").concat(text));
		} else if (target.startsWith("http")) {
			openUrl(target);
		}
	}

	// "+return": back to the screen under this one; with nothing under it, go on as "+exit"
	private void goBack() {
		if (pushedScreens.size() == 0) {
			this.runtime.handleCommand(collectValues(), this.action, this.entry);
			return;
		}
		// One popScreen for each element removed keeps both stacks the same height.
		pushedScreens.removeElementAt(pushedScreens.size() - 1);
		this.runtime.popScreen();
	}

	// "+return|N": back down the stack to the screen built for action N (the sign-up form keeps
	// what was typed); when no such screen is on the stack, AdRuntime handles N with this form's values
	private void returnTo(byte number) {
		int depth = -1;
		for (int i = pushedScreens.size() - 1; i >= 0; i--) {
			if (((ResultScreen) pushedScreens.elementAt(i)).action == number) {
				depth = i;
				break;
			}
		}
		if (depth < 0) {
			this.runtime.handleCommand(collectValues(), number, this.entry);
			return;
		}
		// The matching screen is popped as well, because it was pushed when it opened the next
		// screen. Example: stack [A(5), B], returnTo(5) pops twice.
		while (pushedScreens.size() > depth) {
			pushedScreens.removeElementAt(pushedScreens.size() - 1);
			this.runtime.popScreen();
		}
	}

	private void openUrl(String url) {
		if (this.entry != null) {
			// A link followed from an ad block counts toward its report.
			this.entry.addClick();
		}
		try {
			((MIDlet) this.midlet).platformRequest(url);
		} catch (Exception e) {
		}
	}

	// The form's values as "name#value|" pairs, in the order of the fields
	String collectValues() {
		StringBuffer values = new StringBuffer();
		// Before build there are no fields.
		if (this.form == null) {
			return "";
		}
		for (int i = 0; i < this.form.fields.size(); i++) {
			Field field = (Field) this.form.fields.elementAt(i);
			// Synced first, so edits on screen are included.
			field.sync();
			String value = (field.value == null) ? "" : field.value;
			// Example: name "a", value "x|y#z" → "a#x||y##z|".
			values.append(field.name).append('#').append(Tokenizer.encodeValue(value)).append('|');
		}
		return values.toString();
	}

	private Image loadImage(String path) {
		// A leading "/" is a JAR resource; any other path must be a number.
		if (path.startsWith("/")) {
			try {
				return Image.createImage(path);
			} catch (Exception e) {
				return null;
			}
		}
		try {
			byte[] data = AdRuntime.readRecord(("image" + 3).concat(String.valueOf(Integer.parseInt(path))));
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean leavesScreen(String target) {
		return target.startsWith("+exit") || target.startsWith("+return");
	}

	private static String next(Tokenizer fields) {
		String field = fields.nextToken();
		// A missing field reads as "".
		return (field == null) ? "" : field;
	}

	private static int layoutOf(String align) {
		// Every item starts and ends its own line.
		int layout = Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER;
		if ("C".equals(align)) {
			return layout | Item.LAYOUT_CENTER;
		}
		if ("R".equals(align)) {
			return layout | Item.LAYOUT_RIGHT;
		}
		return layout | Item.LAYOUT_LEFT;
	}

	private static int constraintsOf(String type) {
		if ("num".equals(type)) {
			return TextField.NUMERIC;
		}
		if ("pass".equals(type)) {
			return TextField.ANY | TextField.PASSWORD;
		}
		return TextField.ANY;
	}

	private static String[] split(String list, char delimiter) {
		Vector parts = new Vector();
		Tokenizer tokens = new Tokenizer(list, delimiter);
		String part;
		while ((part = tokens.nextToken()) != null) {
			parts.addElement(part);
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// The Form with the named fields of its T and L items
	static final class MarkupForm extends Form {
		final Vector fields;

		MarkupForm(String title) {
			super(title);
			this.fields = new Vector();
		}

		// The field of that name, or null; a value set on it right after shows in the field
		public final Field findField(String name) {
			for (int i = 0; i < this.fields.size(); i++) {
				Field field = (Field) this.fields.elementAt(i);
				if (field.name.equals(name)) {
					// Starts a thread that shows a value set within about 2 s (40 × 50 ms).
					field.watch();
					return field;
				}
			}
			return null;
		}

		final void syncAll() {
			for (int i = 0; i < this.fields.size(); i++) {
				((Field) this.fields.elementAt(i)).sync();
			}
		}
	}

	// A named value of the form, kept in step with its TextField or ChoiceGroup
	static final class Field implements Runnable {
		public volatile String value;
		final String name;
		final TextField text;
		final ChoiceGroup choice;
		private final String[] choiceValues;  // null: a check box, "1" or "0"
		private String shown;                 // the value that the item and value last agreed on
		private String watched;

		Field(String name, TextField text) {
			this.name = name;
			this.text = text;
			this.choice = null;
			this.choiceValues = null;
			// shown and value start equal, so sync changes nothing until one side moves.
			this.shown = current();
			this.value = this.shown;
		}

		Field(String name, ChoiceGroup choice, String[] choiceValues) {
			this.name = name;
			this.text = null;
			this.choice = choice;
			this.choiceValues = choiceValues;
			this.shown = current();
			this.value = this.shown;
		}

		private String current() {
			if (this.text != null) {
				return this.text.getString();
			}
			if (this.choiceValues == null) {
				return (this.choice.size() > 0 && this.choice.isSelected(0)) ? "1" : "0";
			}
			int index = this.choice.getSelectedIndex();
			// With nothing selected the value is "".
			return (index < 0) ? "" : this.choiceValues[index];
		}

		private void show(String newValue) {
			if (this.text != null) {
				// The field grows to fit. setString can still refuse a value its constraints
				// reject (e.g. letters in a NUMERIC field), and the field keeps its text.
				if (newValue.length() > this.text.getMaxSize()) {
					this.text.setMaxSize(newValue.length());
				}
				try {
					this.text.setString(newValue);
				} catch (IllegalArgumentException e) {
				}
			} else if (this.choiceValues == null) {
				if (this.choice.size() > 0) {
					this.choice.setSelectedIndex(0, "1".equals(newValue));
				}
			} else {
				// A value that no option has leaves the selection unchanged.
				for (int i = 0; i < this.choiceValues.length; i++) {
					if (this.choiceValues[i].equals(newValue)) {
						this.choice.setSelectedIndex(i, true);
						break;
					}
				}
			}
		}

		// An edit made on screen wins; otherwise a value set in code is put on screen
		final synchronized void sync() {
			String onScreen = current();
			// The screen is compared first, so an edit on screen overrides a value set in code.
			if (!onScreen.equals(this.shown)) {
				this.shown = onScreen;
				this.value = onScreen;
			} else if (this.value != null && !this.value.equals(this.shown)) {
				show(this.value);
				// Read back, because the item may not take the value as given.
				this.shown = current();
				this.value = this.shown;
			}
		}

		// Waits a little while for the caller of findField to set value, then shows it
		final void watch() {
			this.watched = this.value;
			new Thread(this).start();
		}

		public final void run() {
			// 40 × 50 ms ≈ 2 s. A value set later shows at the next sync.
			for (int i = 0; i < 40; i++) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				// Compares references: assigning any other String object ends the wait, even one
				// with equal text.
				if (this.value != this.watched) {
					sync();
					return;
				}
			}
		}
	}
}
