/*
 * Runs the ad, sign-up and device-check flow that wraps a game MIDlet. start shows a loading
 * canvas, and startDeviceDetection starts a worker thread. That thread's run reads the static
 * pendingAction: with 64 it detects the device model, and with any other action it sends
 * pendingUrl (as a POST when pendingPostBody is set) and passes the reply bytes to
 * processResponse. processResponse logs the user in and shows one of the localized screens built
 * by showScreen. For action 32 it also saves the ad blocks the server sent as record stores,
 * through loadCacheBlocks and decodeResponse. startFromCache then shows a stored entry chosen by
 * score, or hands control back to the game through fxStart, fxContinueGame or fxDestroy.
 * handleCommand receives the action a screen's button reports; the user, model, run counters and
 * last-download time live in record stores written whole by writeRecord and read by readRecord.
 */
package ad.runtime;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.iMidlet;

/**
 * Implements Runnable so that requests and device detection run on a worker thread started by
 * startWorker; the work to do is passed through static fields set just before the thread starts.
 */
public final class AdRuntime implements Runnable {

	/**
	 * Set to a day and capped at 86400000 in the constructor; processResponse compares
	 * runtimeSeconds with it to decide whether a failed request ends on the failure screen.
	 */
	private long adIntervalMs;
	/**
	 * Capped at 3 in the constructor; once launchCount is above it, a request that returns nothing
	 * shows the failure screen instead of falling back to the cache.
	 */
	private int maxRetries;
	private iMidlet midlet;
	private boolean loading;
	private boolean started;
	private boolean checking;

	/**
	 * Record store holding the text "runtimeSeconds:launchCount", parsed in the constructor and
	 * rewritten by saveRuntimeState.
	 */
	private static final String RUNTIME_RECORD = "ADRuntime" + 3;
	private static int launchCount;
	/**
	 * On a first launch with no record this becomes 0 + 1 = 1, so detectDevice goes straight to
	 * startFromCache; any larger value makes it call loadUser instead. A server-accepted report
	 * (action 32) sets it back to 1.
	 */
	private static long runtimeSeconds;
	private static long sessionStartMs;

	/**
	 * 0 selects the first (Russian) text of every two-element text array and 1 the second
	 * (English); start sets it from the platform locale.
	 */
	public byte localeIndex;
	/**
	 * Language code sent in reportScore's info string, indexed by localeIndex.
	 */
	private final String[] localeCodes = { "ru", "en" };
	/**
	 * The texts below are screen sources made of items ending in ';' with fields split by ':';
	 * links are written with a doubled colon, the same form showScreen case 103 builds by passing
	 * serverUrl through Tokenizer.encodeField with ':'.
	 */
	public static final String[] adFooterLinks = { "Q:L:wap.gameport.example:A:Смотреть:http:://wap.gameport.example;", "Q:L:wap.gameport.example:A:View:http:://wap.gameport.example;" };

	/**
	 * Prepended to every screen that showScreen builds.
	 */
	private final String[] headerTexts = { "I:C:/frx.png:A:Смотреть:http:://wap.gameport.example;", "I:C:/frx.png:A:View:http:://wap.gameport.example;" };

	/**
	 * Sign-up form with the uname and upass fields and a reg list whose value is fixed at 1 here;
	 * processLogin reads the collected fields back, and a third "reg" parameter turns into
	 * "&reg=1" in the request URL.
	 */
	private final String[] registerScreenTexts = { "T:Имя пользователя:uname:str;T:Пароль:upass:str;L:C:untitled:reg:Новый пользователь:" + (true ? "1" : "0") + ";Q:L:Пользовательское соглашение:A:Смотреть:http:://www.gameport.example/wap/?page=useraggr;",
			"T:User name:uname:str;T:Password:upass:str;L:C:untitled:reg:New user:" + (true ? "1" : "0") + ";Q:L:User agreement:A:View:http:://www.gameport.example/wap/?page=useraggr;" };

	private final String[] gprsGreetingTexts = { "S:L:* Регистрация потребует передачу 0.001МБ данных через GPRS;", "S:L:* Registration will demand transfer of 0.001Mb of data via GPRS;" };

	/**
	 * The number after "+more|" matches a showScreen case, here 17, the longer welcome text.
	 */
	private final String[] moreInfoTexts = { "Q:L:Узнать больше:A:Смотреть:+more|17;", "Q:L:More info:A:View:+more|17;" };

	/**
	 * The number after "+return|" is 2, the same value as TASK_REGISTER.
	 */
	private final String[] signUpTexts = { "N:C:Регистрация:A:Перейти:+return|" + 2 + ";", "N:C:Sign Up:A:Proceed:+return|" + 2 + ";" };

	private static final String[] backButtonTexts = { "N:C:Назад:A:OK:+return;", "N:C:Back:A:OK:+return;" };

	/**
	 * "+more|18" matches showScreen case 18, the GPRS help page.
	 */
	private final String[] gprsSetupTexts = { "Q:L:Настройка GPRS-Интернет:A:OK:+more|18;", "Q:L:Setup GPRS-Internet:A:OK:+more|18;" };

	private static final String[] exitButtonTexts = { "N:C:Выйти:A:Выйти:+exit;", "N:C:Exit:A:Exit:+exit;" };

	/**
	 * Help page for showScreen case 18, ending with the shared back button.
	 */
	private static final String[] gprsHelpTexts = { "S:L:Есть несколько способов настроить GPRS-Интернет::;S:L:1) выполнить инструкции с сайта;" + "Q:L:wap.gameport.example:A:Смотреть:http:://wap.gameport.example/?page=gprs;" + "S:L:(www.gameport.example с компьютера);S:L:2) обратиться в службу поддержки GAMEPORT (режим работы 8x5) с сайта;"
			+ "Q:L:wap.gameport.example:A:Смотреть:http:://wap.gameport.example/?page=feedback;S:L:(www.gameport.example с компьютера);S:L:3) обратиться в офис продаж, либо ближайший офис Вашего оператора с просьбой подключить GPRS-Интернет(!);"
			+ "S:L:4) использовать платный сервис i-Free по автоматической настройке GPRS-Интернет, стоимость 10 рублей;" + "Q:L:отправить SMS:A:Отправить:+sms|4444|70|;" + "S:L:После настройки GPRS-Интернет, пожалуйста, перезапустите игру и попробуйте проверку снова.;" + "S:C:Желаем удачи, Ваш GAMEPORT!;",
			"S:L:There are few different ways of setting up GPRS-Internet::;S:L:1) follow the instructions on our site;" + "Q:L:wap.gameport.example:A:Смотреть:http:://wap.gameport.example/?page=gprs;" + "S:L:(www.gameport.example for PC);S:L:2) ask for support at Gameport support service(8x5) on our site;"
					+ "Q:L:wap.gameport.example:A:Смотреть:http:://wap.gameport.example/?page=feedback;S:L:(www.gameport.example for PC);S:L:3) ask for help in setting up GPRS-Internet(!) on your phone at your cell operator's nearest office or support service;"
					+ "S:L:4) you can use i-Free - chargeable service (available only for Russian cell operators) for automatic GPRS-Internet set-up for $0,25;" + "Q:L:send SMS:A:Send:+sms|4444|70|;"
					+ "S:L:Please restart the game after setting up the GPRS-Internet and check your connection again;" + "S:C:Good luck, Your GAMEPORT!;" };

	/**
	 * "+more|14" leads to showScreen case 14, the test-connection screen.
	 */
	private final String[] checkConnectionTexts = { "Q:L:Проверить доступ в Интернет:A:Смотреть:+more|14;", "Q:L:Check Internet connection:A:View:+more|14;" };

	/**
	 * Embeds checkConnectionTexts, so Java requires that field to be declared above this
	 * initializer; successTexts and failureTexts likewise depend on gprsSetupTexts being declared
	 * first.
	 */
	private final String[] welcomeTexts = {
			"S:L:Добро пожаловать! GAMEPORT - мир бесплатного удовольствия! GAMEPORT объединяет людей с различными интересами и предоставляет возможность получать лицензионные мобильные приложения на все модели мобильных телефонов бесплатно! Стать геймпортером просто:: достаточно загрузить приложение от GAMEPORT, настроить точку доступа к Интернет, а затем один раз зарегистрироваться в системе GAMEPORT!;"
					+ checkConnectionTexts[0] + "S:L:Регистрация позволит Вам присоединиться к сообществу геймпортеров, которое откроет Вам мир новых друзей и впечатлений! Заходите на наш сайт;",
			"S:L:Welcome to GAMEPORT - the world of free joy!  GAMEPORT unites people with different interests and gives you opportunity to get authentic mobile software for free! It is easy to become a gameporter - all you have to do is download application from GAMEPORT, set up Internet connection and sign up in GAMEPORT system!;"
					+ checkConnectionTexts[1] + "S:L:This will allow you to join the community of gameporters and will open the world of new friends and excitements! Visit our wap/web site;" };

	private final String[] supportTexts = {
			"S:L:(www.gameport.example - на компьютере), загружайте новые игры, смотрите статистику и общайтесь! Служба поддержки рада Вашим отзывам и работает в режиме 8x5.;S:C:Желаем удачи!;",
			"S:L:(www.gameport.example - for PC), download new games, watch your scores and communicate with other gameporters! Our support team is always glad to get your comments and works 8 hours a day 5 days a week.;S:C:We wish you luck!;" };

	private final String[] testConnectionTexts = {
			"S:L:Сейчас будет выполнено тестовое соединение с системой GAMEPORT для проверки настройки Интернет на Вашем телефоне. Появится запрос на подтверждение соединения. Доступ требуется разрешить! Нажмите «Далее»...;A:Далее:0:+exit;A:Назад:0:+return;N:C:Далее:A:Далее:+exit;",
			"S:L:The test connection to the GAMEPORT system will be executed now to check the internet connection on your phone. Your phone will ask you for network connection permission - allow it!;A:Proceed:0:+exit;A:Back:0:+return;N:C:Proceed:A:Proceed:+exit;" };

	/**
	 * Shown by case 19 after the test login (action 14) gets any reply at all.
	 */
	private final String[] successTexts = {
			"S:L:Поздравляем, соединение выполнено успешно! У Вас настроен выход в Интернет через WAP (WAP-Интернет) или GPRS (GPRS-Интернет)? Если Вы не уверены, что телефон использует GPRS-Интернет, рекомендуем проверить настройки. Внимание! Правильная настройка GPRS-Интернет позволит Вам платить за Интернет минимум в 30 раз дешевле! Будьте внимательны, стандартные настройки SIM-карты от операторов связи часто активизируют WAP-Интернет, но к счастью положение легко поправить! Проверьте Ваш телефон на соответствие экономичным настройкам.;"
					+ gprsSetupTexts[0],
			"S:L:Congratulations, you have succesfully connected to the GAMEPORT system! Do you know whether your internet connection uses WAP (WAP-internet) or GPRS (GPRS-Internet)? If you are not confident that your phone is using GPRS-Internet, we advise you to check the network settings. Attention! The correct setting of GPRS-Internet will allow you to pay at least 30 times less for the internet (for Russian cell operators)! Be careful, default settings of SIM cards of most cell operators usually activate WAP-internet. Fortunately, it is easy to correct this! Check your phone for compliance with efficient settings.;"
					+ gprsSetupTexts[1] };

	private final String[] welcomeNewTexts = {
			"S:L:Добро пожаловать! Вас приветствует система GAMEPORT - это качественные и бесплатные продукты на все модели телефонов!;" + moreInfoTexts[0] + "S:L:Стать геймпортером просто - пройдите регистрацию, которая требуется всего один раз! Удачи!;",
			"S:L:Welcome! This application is supported by GAMEPORT system - free high-quality applications for all phones!;" + moreInfoTexts[1]
					+ "S:L:It is quite easy to become a gameporter - just sign up once! Good luck!;" };
	/**
	 * Ends with an unfinished link item; showScreen case 103 appends the encoded server URL, the
	 * score path and the closing ';'.
	 */
	private final String[] scoreTexts = { "S:L:Ваши очки успешно сохранены на сервере GAMEPORT!;" + "S:L:Посмотреть общий рейтинг можно перейдя по ссылке;" + "Q:C:Посмотреть общий рейтинг:A:URL:", "S:L:Your score is successfully saved at GAMEPORT server!;"
			+ "Q:C:View ratings:A:URL:" };

	/**
	 * Case 16, shown when a request returns nothing and the limits checked in processResponse are
	 * passed, and when the action-14 test login fails.
	 */
	private final String[] failureTexts = {
			"S:L:Не удалось соединиться с системой GAMEPORT! Если Вы не понимаете в чем проблема, пожалуйста, следуйте дальнейшим инструкциям;" + gprsSetupTexts[0]
					+ "S:L:После проведения настройки и проверки GPRS-Интернет - перезапустите приложение еще раз.;" + "S:L:Не отчаивайтесь!;" + "S:C:Желаем удачи, Ваш GAMEPORT!;" + exitButtonTexts[0] + adFooterLinks[0],
			"S:L:Unable to connect to GAMEPORT system! If you do not know the cause of that problem, please, follow the instructions;" + gprsSetupTexts[1] + "S:L:Please restart the application after setting up and testing the internet connection.;"
					+ "S:L:Please, do not give up!;" + "S:C:We wish you luck, Your GAMEPORT!;" + exitButtonTexts[1] + adFooterLinks[1] };

	/**
	 * Case 104, shown when an action-32 reply has a bad header or cannot be stored; its button
	 * reports action 4, so the game starts or resumes.
	 */
	private final String[] wrongPackageTexts = { "S:L:Получен ошибочный пакет. Вы можете продолжить игру.;", "S:L:Wrong package received. You can continue game.;" };

	private final String[] registeredTexts = {
			"S:L:Поздравляем! Вы только что зарегистрировали своего пользователя в системе GAMEPORT. Используйте свое имя в других играх и в дальнейшем Вы будете получать различные бонусы и полезную информацию.;",
			"S:L:Congratulations! You have just registered a new user in GAMEPORT system. Use this name in other games and in further you will receive various bonuses and helpful information.;" };

	private final String[] loginFailedTexts = {
			"S:L:Пользователь с введенными Вами данными не существует или при вводе допущена ошибка. Попробуйте повторить вход или зарегистрируйте нового пользователя.;",
			"S:L:The user with the data you entered does not exist. Try to login again or register a new user.;" };

	private final String[] userExistsTexts = {
			"S:L:Пользователь с таким именем уже существует, попробуйте зарегистрироваться с другим именем.;",
			"S:L:The user with the name you entered already exists. Try to register with another name.;" };

	private String[] modelUnknownTexts = { "S:L:Мы заботимся о Вас! Система проверки совместимости приложения не смогла автоматически определить Вашу модель телефона. Пожалуйста, выберите Вашу модель в списке::;",
			"S:L:We care about you! Compatibility check system can not detect your phone model. Please choose your phone model in the list::;" };
	/**
	 * Ends with an open link item; showScreen case 21 appends the download URL carrying the app
	 * name and distributorId.
	 */
	private String[] downloadTexts = { "N:C:Продолжить:A:Продолжить:+exit;"
			+ "S:L:Если Ваша модель отсутсвует в списке, для корректной работы рекомендуем бесплатно загрузить данное приложение для Вашего телефона.;" + "N:C:Загрузить:A:Загрузить:", "N:C:Proceed:A:Proceed:+exit;"
			+ "S:L:If you don't see your phone model in list we strongly recommend you to download version of this application for your phone model for proper use of application.;" + "N:C:Download:A:Download:" };

	/**
	 * detectDevice appends the model list to the current language's entry twice. With models A and
	 * B the entry becomes "L:L:Choose phone model:model:A|B:A|B;": the first pass is ':'-ended and
	 * the second ';'-ended.
	 */
	private final String[] modelChoiceTexts = { "L:L:Выберете модель телефона:model:", "L:L:Choose phone model:model:" };

	/**
	 * Stays "-1" until a login reply carries another id after "U:"; reportScore sends it as uid.
	 */
	private static String userId = "-1";
	/**
	 * Set by processLogin for every action except the action-14 test, which must not overwrite the
	 * saved user.
	 */
	public static String userName = null;
	private static String userPassword = null;

	/**
	 * Target number of cache stores whose names start with "ad3"; the constructor raises it to at
	 * least 3, and startWithStoreCount requests the difference from the server.
	 */
	public static int maxStores = 5;

	private static final byte TASK_NONE = -1;

	/**
	 * Handed from startWorker to run on the new thread; detectDevice and processResponse reset it
	 * to TASK_NONE once they take the task.
	 */
	private static byte pendingAction = TASK_NONE;

	/**
	 * Also read by processResponse after the reply arrives, to tell a registration ("reg=1") from
	 * a login.
	 */
	private static String pendingUrl;

	/**
	 * A non-null value makes run send a POST with this body; run sets it back to null after the
	 * reply is handled.
	 */
	private static String pendingPostBody;

	/**
	 * Runs on the worker thread. Action 64 detects the device, and any other action sends
	 * pendingUrl and passes the bytes (null when the request failed) to processResponse.
	 * Exceptions are printed and dropped, so the display stays on whatever screen was current.
	 */
	public final void run() {
		try {
			System.gc();

			if (pendingAction == TASK_NONE) {
				return;
			}
			if (pendingAction == 64) {
				detectDevice();
			} else {
				// reportScore sets a body and so gets a POST; logins leave it null and are sent as
				// GET.
				if (pendingPostBody != null) {
					processResponse(pendingAction, httpRequest(true, pendingUrl, pendingPostBody));
					pendingPostBody = null;
				} else {
					processResponse(pendingAction, httpRequest(false, pendingUrl, null));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Screens pushed by pushScreen so that popScreen can rebuild the previous one; startFromCache
	 * empties it.
	 */
	private Stack screenStack;
	/**
	 * Filled by detectDevice: the AD-Device model first, then the entries of the AD-DeviceList
	 * properties.
	 */
	private Vector deviceModelList;
	/**
	 * Base for the doLog and doProc requests; the AD-Site application property replaces it in the
	 * constructor.
	 */
	public static String serverUrl = "http://www.gameport.example";

	private static String scoreUrlPath = "";
	/**
	 * Taken from the AD-Distributor property; sent as the d= parameter and placed in the case-21
	 * download link.
	 */
	private static String distributorId = null;

	private LoadingCanvas loadingCanvas;
	protected boolean downloadInProgress;
	private boolean canvasShown;
	/**
	 * Cached in the ADModel3 record and null until detectDevice or the model-choice screen sets
	 * it; a value starting with "E_" records a detection that threw.
	 */
	private static String deviceModel;

	public AdRuntime(iMidlet midlet) {
		this.screenStack = new Stack();
		this.deviceModelList = new Vector();

		this.adIntervalMs = 24L * 60L * 60L * 1000L;
		this.maxRetries = 1;
		this.loading = false;
		this.started = false;
		this.checking = false;

		this.midlet = midlet;

		try {
			String adSiteOverride;
			// A missing property returns null and keeps the default server.
			if ((adSiteOverride = getAppProperty("AD-Site")) != null) {
				serverUrl = adSiteOverride;
			}
		} catch (Exception e) {
		}

		sessionStartMs = System.currentTimeMillis();
		// The record is text such as "5:2", holding runtimeSeconds then launchCount; a missing
		// record, a missing colon or a bad number leaves the values not yet parsed at 0.
		byte[] runtimeRecord = readRecord(RUNTIME_RECORD);
		if (runtimeRecord != null) {
			String raw = new String(runtimeRecord);
			int colon = raw.indexOf(':');
			if (colon != -1) {
				try {
					runtimeSeconds = Long.parseLong(raw.substring(0, colon));
					launchCount = Integer.parseInt(raw.substring(colon + 1));
				} catch (NumberFormatException e) {
				}
			}
		}

		// Counted once per construction. With no record both values become 1 and "1:1" is saved,
		// which detectDevice reads as a first run.
		runtimeSeconds += 1L;
		launchCount++;
		saveRuntimeState();
		try {
			// A missing property makes replace throw, which the catch below swallows; ':' and '='
			// become '_' before the value is used in the d= parameter and the download link.
			distributorId = getAppProperty("AD-Distributor");

			distributorId = distributorId.replace(':', '_');
			distributorId = distributorId.replace('=', '_');
		} catch (Exception e) {
		}
		if (distributorId == null || distributorId.equals("")) {
			distributorId = "gameport.example";
		}

		// With the values set above, these caps change nothing: the day interval is exactly
		// 86400000 ms, maxRetries 1 is under 3, and maxStores 5 is over 3.
		this.adIntervalMs = (this.adIntervalMs > 86400000L) ? 86400000L : this.adIntervalMs;
		this.maxRetries = (this.maxRetries > 3) ? 3 : this.maxRetries;
		maxStores = (maxStores < 3) ? 3 : maxStores;
	}

	/**
	 * Picks the text language and shows the loading canvas; device detection begins only when
	 * startDeviceDetection starts a worker with action 64.
	 */
	public final void start() {
		String platform = System.getProperty("microedition.locale");
		this.localeIndex = 1;
		// Any locale containing "ru", such as "ru-RU", selects the Russian texts; a null or any
		// other locale selects English.
		if (platform != null && platform.toLowerCase().indexOf("ru") >= 0) {
			this.localeIndex = 0;
		}
		this.loadingCanvas = new LoadingCanvas(this, true);
		showLoadingCanvas(false);
	}

	/**
	 * Resets the canvas and the download counters it displays, makes it current and forces an
	 * immediate paint, so it is visible before the calling thread blocks.
	 */
	private void showLoadingCanvas(boolean finished) {
		this.canvasShown = false;
		this.loadingCanvas.reset();
		this.downloadedKb = 0;
		this.downloadCost = 0;
		getDisplay().setCurrent(this.loadingCanvas);
		this.loadingCanvas.repaint();
		this.loadingCanvas.serviceRepaints();
	}

	/**
	 * Runs on the worker thread. The model is taken from the cached field, then the ADModel3
	 * record, then by matching a platform property against the configured list. With no match it
	 * shows screen 21 and returns with the model still null; handleCommand case 21 calls back here
	 * after the user picks. Any exception stores "E_" plus the raw value, so detection is not
	 * repeated on later launches.
	 */
	private void detectDevice() {
		String deviceValue;
		pendingAction = -1;

		if (deviceModel == null) {

			byte[] modelRecord = readRecord("ADModel" + 3);
			if (modelRecord != null) {
				deviceModel = new String(modelRecord);
			}
			if (deviceModel == null) {
				deviceValue = null;
				try {
					// The IMEI is only shown on the model-choice screen here; reportScore reads it
					// again for the server.
					imei = readImei();

					// Takes the first of these properties that is set and is not the generic
					// "j2me".
					String[] modelKeys = { "microedition.platform", "device.model" };
					boolean platformFound = false;
					for (int i = 0; i < modelKeys.length; i++) {
						try {
							deviceValue = System.getProperty(modelKeys[i]);
						} catch (Exception ignore) {
						}
						if (deviceValue != null && !deviceValue.toLowerCase().equals("j2me".toLowerCase())) {
							platformFound = true;
							break;
						}
					}

					// An empty value is dropped, and a missing one throws on length() and is
					// caught, so overrideModel stays null in both cases.
					String overrideModel = null;
					try {
						overrideModel = getAppProperty("AD-Device");
						if (overrideModel.length() == 0) {
							overrideModel = null;
						}
					} catch (Exception ignore) {
					}

					if (overrideModel != null) {
						this.deviceModelList.addElement(overrideModel);
					}

					// AD-DeviceList0, AD-DeviceList1 and so on are joined until one is missing,
					// with '_' turned into a space. For example, "Xy_100," and "Xy_200" give "Xy
					// 100,Xy 200".
					String modelListSource = "";
					for (int i = 0;; i++) {
						try {
							String fragment = getAppProperty("AD-DeviceList" + i);
							String spacedFragment = fragment.replace('_', ' ');

							if (spacedFragment != null) {
								modelListSource = modelListSource + spacedFragment;
							} else {
								break;
							}
						} catch (Exception e) {
							break;
						}
					}
					// With no list at all, the catch below records an "E_" model.
					if (modelListSource == null || modelListSource.length() == 0) {
						throw new Exception("Missing device list");
					}

					Tokenizer modelTokenizer = new Tokenizer(modelListSource, ',');
					String model;
					while ((model = modelTokenizer.nextToken()) != null) {
						// The override is already first in the list, so a case-insensitive
						// duplicate of it is skipped here.
						if (overrideModel != null && model.toLowerCase().equals(overrideModel.toLowerCase())) {
							continue;
						}
						this.deviceModelList.addElement(model);
					}

					if (platformFound) {
						int foundIndex = -1;
						// Only the part before '/' is matched; for example, "Xy100/05" is tried as
						// "Xy100".
						int delimIndex = deviceValue.indexOf('/');
						if (delimIndex != -1) {
							deviceValue = deviceValue.substring(0, delimIndex);
						}
						foundIndex = matchModelIndex(deviceValue, this.deviceModelList);

						// For values starting with the string tested here, a second try cuts at
						// the first '-'; for example, "Xy100-2" is retried as "Xy100".
						if (foundIndex == -1 && deviceValue.toLowerCase().startsWith("nokia")) {
							delimIndex = deviceValue.indexOf('-');
							if (delimIndex != -1) {
								deviceValue = deviceValue.substring(0, delimIndex);
								foundIndex = matchModelIndex(deviceValue, this.deviceModelList);
							}
						}

						if (foundIndex != -1) {
							deviceModel = (String) this.deviceModelList.elementAt(foundIndex);
						}
					}

					// No match: the choice screen lists every model, and both language entries get
					// the autodetected value and the IMEI ("-" when none was found).
					if (deviceModel == null) {
						for (int pass = 0; pass < 2; pass++) {
							for (int i = 0; i < this.deviceModelList.size(); i++) {
								modelChoiceTexts[this.localeIndex] = modelChoiceTexts[this.localeIndex] + this.deviceModelList.elementAt(i);
								if (i != this.deviceModelList.size() - 1) {
									modelChoiceTexts[this.localeIndex] = modelChoiceTexts[this.localeIndex] + "|";
								} else if (pass == 0) {
									modelChoiceTexts[this.localeIndex] = modelChoiceTexts[this.localeIndex] + ":";
								} else if (pass == 1) {
									modelChoiceTexts[this.localeIndex] = modelChoiceTexts[this.localeIndex] + ";";
								}
							}
						}
						if (imei == null) {
							imei = "-";
						}
						modelChoiceTexts[0] = modelChoiceTexts[0] + "S:L:Автоопределение модели:: " + deviceValue + ";" + "S:L:IMEI вашего телефона:: " + imei + ";";
						modelChoiceTexts[1] = modelChoiceTexts[1] + "S:L:Autodetected model:: " + deviceValue + ";" + "S:L:Phone IMEI:: " + imei + ";";
						// showScreen makes the choice screen current; deviceModel is still null,
						// so this call ends at the return below.
						showScreen((byte) 21);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (deviceValue != null) {
						deviceModel = "E_" + deviceValue;
					} else {
						deviceModel = "E_unknown";
					}
				}
				// Saves both detected and "E_" models, so the next launch reads the record and
				// skips detection.
				if (deviceModel != null) {
					saveDeviceModel();
				}
			}
		}
		if (deviceModel == null) {
			return;
		}
		// Only a first run (runtimeSeconds 1) skips login and goes straight to the cache.
		if (runtimeSeconds > 1L) {
			loadUser();
		} else {
			startFromCache((byte) 4);
		}
	}

	/**
	 * Thresholds for showing one more cached entry after each content-load command. After the n-th
	 * command, nextInt() % 10, which lies in -9..9, is compared with retryLimits[n-1]. With the
	 * first limit of 5, the values -9..4 show another entry and 5..9 stop; null ends the chain.
	 */
	private int[] retryLimits = { 5, 6 };
	private int retryIndex;
	/**
	 * Id of the entry startFromCache showed last, so the next pick can push it down.
	 */
	private long lastCacheId = -1L;

	/**
	 * Replaces the thresholds and restarts the count; null turns the extra showings off.
	 */
	public final void setRetryLimits(int[] limits) {
		this.retryLimits = limits;
		this.retryIndex = 0;
	}

	/**
	 * Shows a cached ad whose screen will report action back to handleCommand. With no entry to
	 * show it continues the game by action: 4 starts or resumes it, 8 resumes it, and any other
	 * value destroys the MIDlet.
	 */
	public final void startFromCache(byte action) {
		showLoadingCanvas(false);
		// an ad or the game comes next: the screens stacked before it are left behind
		this.screenStack.removeAllElements();
		ResultScreen.pushedScreens.removeAllElements();

		long lastShownId = this.lastCacheId;
		// Only stores named "ad3..." are cache entries; one qualifies when its count is positive
		// or -1 and its expiry, in milliseconds since the epoch, is still ahead.
		String[] recordStores = RecordStore.listRecordStores();
		Vector candidates = new Vector();
		CacheEntry bestEntry = null;
		if (recordStores != null) {
			int kept = 0;
			for (int i = 0; i < recordStores.length; i++) {
				if (recordStores[i].startsWith("ad" + 3)) {
					recordStores[kept] = recordStores[i];
					CacheEntry entry = CacheEntry.open(recordStores[kept]);
					kept++;
					if ((entry.count > 0 || entry.count == -1) && entry.expiry > System.currentTimeMillis()) {
						candidates.addElement(entry);
					}
				}
			}
			if (candidates.size() > 0) {
				// Example: scores 4, 7 and 7, where one of the 7s was shown last. That one becomes
				// -7, the maximum is the other 7, and only that entry remains to be picked.
				int maxScore = Integer.MIN_VALUE;
				Enumeration en = candidates.elements();
				while (en.hasMoreElements()) {
					CacheEntry entry = (CacheEntry) en.nextElement();

					// the entry shown last time is pushed down so another one gets a turn
					if (entry.id == lastShownId) {
						entry.score = -entry.score;
					}
					if (maxScore < entry.score) {
						maxScore = entry.score;
					}
				}
				// Stepping i back after a removal keeps the scan from skipping an element;
				// filtered ends as the number of entries tied at maxScore.
				int filtered = 0;
				for (int i = 0; i < candidates.size(); i++) {
					if (maxScore != ((CacheEntry) candidates.elementAt(i)).score) {
						candidates.removeElementAt(i);
						i--;
					} else {
						filtered++;
					}
				}
				// A negative best score shows nothing: if the only candidate is the last-shown
				// entry with score 3, it drops to -3 and the game continues instead. Otherwise
				// Math.abs(nextInt() % filtered) is an index in 0..filtered-1.
				if (maxScore >= 0) {
					Random rnd = new Random(System.currentTimeMillis());
					int pick = Math.abs(rnd.nextInt() % filtered);
					bestEntry = (CacheEntry) candidates.elementAt(pick);
				}
			}
		}
		if (bestEntry != null) {
			this.lastCacheId = bestEntry.id;
			getDisplay().setCurrent(new ResultScreen(bestEntry, this.midlet, this, action).build());
			return;
		}

		this.loading = false;
		if (action == TASK_CONTENT_LOAD) {
			if (!this.midlet.fxIsStarted()) {
				this.midlet.fxStart();
			} else {
				this.midlet.fxContinueGame();
			}
		} else if (action == 8) {
			this.midlet.fxContinueGame();
		} else {
			try {
				this.midlet.fxDestroy();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Writes the same "runtimeSeconds:launchCount" form that the constructor parses.
	 */
	private static void saveRuntimeState() {
		String state = "" + runtimeSeconds + ":" + launchCount;
		byte[] payload = state.getBytes();
		writeRecord(payload, RUNTIME_RECORD);
	}

	private static void saveDeviceModel() {
		try {
			byte[] payload = deviceModel.getBytes("UTF-8");
			writeRecord(payload, "ADModel" + 3);
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the milliseconds elapsed since the constructor set sessionStartMs, then saves.
	 */
	public static void accumulateRuntime() {
		runtimeSeconds += System.currentTimeMillis() - sessionStartMs;
		saveRuntimeState();
	}

	/**
	 * Blocks the worker thread while it sends url and reads the reply. It starts the loading
	 * canvas's own thread, writes the body byte by byte for a POST, then reads 256-byte chunks,
	 * stopping at Content-Length when the header is present. Returns the bytes, or null on any
	 * Throwable.
	 */
	private byte[] httpRequest(boolean isPost, String url, String body) {
		HttpConnection connection = null;
		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
		byte[] responseBytes = null;
		ByteArrayOutputStream buffer = null;
		try {
			if (this.loadingCanvas != null) {
				this.loadingCanvas.reset();
				new Thread(this.loadingCanvas).start();
			}

			// The third argument asks the connection to throw on timeouts rather than wait without
			// end.
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			if (isPost) {
				connection.setRequestMethod("POST");

				outputStream = connection.openDataOutputStream();
				byte[] bodyBytes = body.getBytes();
				for (int i = 0; i < bodyBytes.length; i++) {
					outputStream.writeByte(bodyBytes[i]);
				}
			} else {
				connection.setRequestMethod("GET");
			}

			inputStream = new DataInputStream(connection.openDataInputStream());

			long progress = 0L;
			long total = -1L;

			// Without a content-length header total stays -1, and the loop reads until end of
			// stream without progress updates.
			String contentLength = connection.getHeaderField("content-length");
			if (contentLength != null) {
				total = Integer.parseInt(contentLength);

				progress = 0L;

				this.downloadInProgress = false;
			}
			int chunkSize = 256;
			boolean truncated = false;
			byte[] chunk = new byte[chunkSize];
			buffer = (total > 0L) ? new ByteArrayOutputStream((int) total) : new ByteArrayOutputStream();

			// Example with total 600: reads of 256 and 256 reach 512 (85%), the next 256 is
			// trimmed to 88 to reach 600 (100%), and the following pass stops on progress >=
			// total. A short body ends when read returns -1.
			while (true) {
				int bytesRead = inputStream.read(chunk, 0, chunkSize);
				if (-1 == bytesRead && !truncated) {

					break;
				}
				if (progress >= total && total > 0L) {
					break;
				}
				if (progress + bytesRead > total && total > 0L) {
					bytesRead = (int) (total - progress);
				}
				buffer.write(chunk, 0, bytesRead);
				if (total > 0L) {
					long percent;
					progress += bytesRead;
					percent = 100L * progress / total;
					if (percent > 100L) {
						truncated = true;
						continue;
					}
					// Repaints only when the percentage has risen by more than 3 points, or has
					// reached 100, to limit repaint calls.
					if (this.loadingCanvas != null && (this.loadingCanvas.progressPercent + 3L < percent || percent == 100L)) {
						this.loadingCanvas.progressPercent = percent;

						this.downloadedKb = (int) (progress / 1024L);
						this.loadingCanvas.repaint();
						this.loadingCanvas.serviceRepaints();
					}
				}
			}

		} catch (Throwable t) {

			// Any failure, including a content-length that is not a number, returns null; the
			// finally block still closes the connection and streams.
			responseBytes = null;
			this.downloadInProgress = false;
			try {
				buffer.close();
				buffer = null;
			} catch (Exception ignore) {
			}
			System.gc();
			return responseBytes;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
		this.downloadInProgress = false;

		return buffer.toByteArray();
	}

	/**
	 * Saves one payload in a new store "image3<n>" at the first free n and returns n. A full
	 * device deletes the half-made store and returns -1, and any other error also returns -1.
	 */
	private static int storeImageRecord(byte[] data, int offset, int length) {
		int nextIndex = nextImageStoreIndex();
		RecordStore store = null;
		String storeName = "image" + 3 + nextIndex;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.addRecord(data, offset, length);
		} catch (RecordStoreFullException e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}

				RecordStore.deleteRecordStore(storeName);
				store = null;
				return -1;
			} catch (Exception ignore) {
			}
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignore) {
			}
		}

		return nextIndex;
	}

	/**
	 * Probes image30, image31 and so on without creating them; the first name that fails to open
	 * is returned, so a gap left by a deleted store is reused.
	 */
	private static int nextImageStoreIndex() {
		int index = 0;
		boolean exhausted = false;
		while (!exhausted) {
			try {
				RecordStore store = RecordStore.openRecordStore("image" + 3 + index, false);
				store.closeRecordStore();
				index++;
			} catch (Exception e) {
				exhausted = true;
			}
		}

		return index;
	}

	/**
	 * Returns 0 when the record is missing; text that is not a number makes parseLong throw to the
	 * caller.
	 */
	private static long readLongRecord(String name) {
		long result = 0L;
		byte[] record = readRecord(name);
		if (record != null) {
			String value;
			try {
				value = new String(record, "UTF-8");
			} catch (Exception e) {
				value = "0";
			}
			result = Long.parseLong(value);
		}
		return result;
	}

	/**
	 * Returns record 1 of the named store, the only record writeRecord leaves there, or null when
	 * the store is missing or unreadable.
	 */
	static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception ignore) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignore) {
			}
		}
		return data;
	}

	/**
	 * Deletes and recreates the store so that its single record always gets id 1, which readRecord
	 * expects. Authmode 1 (AUTHMODE_ANY) with writable true lets other suites open it. Errors are
	 * ignored, so a failed write leaves the record deleted.
	 */
	static void writeRecord(byte[] data, String name) {
		RecordStore store = null;

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ignore) {
		}

		try {
			store = RecordStore.openRecordStore(name, true, 1, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ignore) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * A saved ADUser3 record logs in again with action 3. Otherwise the AD-User property is used:
	 * a value containing "??" registers at once with a generated name, and any other value
	 * prefills the sign-up form on screen 2.
	 */
	private void loadUser() {
		byte[] userRecord = readRecord("ADUser" + 3);
		if (userRecord != null) {
			try {
				String user = new String(userRecord, "UTF-8");
				processLogin(user, (byte) 3);
			} catch (Exception e) {
			}
			return;
		}

		String userHint = null;
		try {
			userHint = getAppProperty("AD-User");
		} catch (Exception e) {
		}

		if (userHint == null) {
			userHint = "";
		}
		int placeholder;
		// "??" in the hint is replaced by a random suffix that also serves as the password
		if ((placeholder = userHint.indexOf("??")) != -1) {
			Random rnd = new Random();
			rnd.setSeed(System.currentTimeMillis());
			String suffix = "";
			// Each ch is in 0..24, so every letter is 'a'..'y'; a hint "player??" becomes "player"
			// plus ten such letters.
			for (int i = 0; i < 10; i++) {
				int ch;
				if ((ch = rnd.nextInt() % 25) < 0) {
					ch = -ch;
				}
				suffix += (char) (ch + 97);
			}
			String textPart = userHint.substring(0, placeholder);
			String login = textPart + suffix;
			try {
				// The password passed on is hashString(suffix) as decimal text, which processLogin
				// hashes once more for the URL.
				processLogin("uname#" + login + "|upass#" + hashString(suffix) + "|reg=1", (byte) 3);
			} catch (Exception e) {
			}
		} else {
			ResultScreen screen = showScreen((byte) 2);
			// Prefills the name field with the hint; with no hint the field is set to "".
			screen.form.findField("uname").value = userHint;
		}
	}

	/**
	 * Called with a screen's collected values, the action its button carries and the cache entry
	 * it showed, which is null for plain screens. For content-load commands (4 and 16) it first
	 * marks the entry used and may show another one, as set by retryLimits. Otherwise it
	 * dispatches on the command.
	 */
	protected final void handleCommand(String values, byte command, CacheEntry entry) {

		showLoadingCanvas(false);

		if (command == TASK_CONTENT_LOAD || command == TASK_CONTENT_LOAD_FAILED) {
			if (entry != null) {
				entry.setUsed(true);
			}
			if (this.retryLimits != null) {
				this.retryIndex++;
				// With the default {5, 6}, the first command tests limit 5 and the second limit 6;
				// the third makes retryIndex 3, above the length 2, and ends the chain. An entry
				// with mode 0 ends it at once.
				if ((entry != null && entry.mode == 0) || this.retryIndex > this.retryLimits.length
						|| (new Random(System.currentTimeMillis())).nextInt() % 10 >= this.retryLimits[this.retryIndex - 1]) {

					this.retryLimits = null;

				} else {
					System.gc();
					// Passes the same command on, so the next entry's button leads back here.
					startFromCache(command);
					return;
				}
			}
		}
		if (command == TASK_REGISTER) {
			processLogin(values, TASK_REGISTER);
		} else if (command == TASK_CONTENT_LOAD) {
			this.midlet.fxStart();
		} else if (command == 6) {
			startWithStoreCount();
		} else if (command == 8) {
			if (entry != null) {
				entry.setUsed(true);
			}
			this.midlet.fxContinueGame();
		} else if (command == 9) {
			startFromCache((byte) 8);
		} else if (command == 14) {
			pendingPostBody = null;
			// A fixed test user checks the connection; action 14 keeps it out of the saved
			// credentials.
			processLogin("uname#testUser|upass#testPass|", (byte) 14);
		} else if (command == 18) {
			this.midlet.fxDestroy();
		} else if (command == 21) {
			// Takes the text after the first '#' and drops the final separator, so "model#Xy 100|"
			// gives "Xy 100".
			deviceModel = values.substring(values.indexOf('#') + 1, values.length() - 1);
			saveDeviceModel();
			detectDevice();
		} else if (command == TASK_CONTENT_LOAD_FAILED) {
			System.out.println("FRM_CON_FAILED");
			try {
				this.midlet.fxDestroy();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Parses "uname#<name>|upass#<password>|<extra>", saves the credentials unless this is the
	 * action-14 test, builds the doLog URL and starts a worker with action.
	 */
	private void processLogin(String params, byte action) {

		String login = null;
		String password = null;

		if (this.loadingCanvas != null) {
			getDisplay().setCurrent(this.loadingCanvas);
		}

		Tokenizer paramTokenizer = new Tokenizer(params, '|');
		// The key before '#' is skipped and the value after it kept.
		Tokenizer loginTokenizer = new Tokenizer(paramTokenizer.nextToken(), '#');
		loginTokenizer.nextToken();
		login = loginTokenizer.nextToken();
		Tokenizer passwordTokenizer = new Tokenizer(paramTokenizer.nextToken(), '#');
		passwordTokenizer.nextToken();
		password = passwordTokenizer.nextToken();

		if (action != 14) {
			userName = login;
			userPassword = password;

			// kept as the form sends it (see ResultScreen.collectValues), so that it reads back the same
			String user = "uname#" + Tokenizer.encodeValue(userName) + "|upass#" + Tokenizer.encodeValue(userPassword) + "|";
			try {
				byte[] userBytes = user.getBytes("UTF-8");
				writeRecord(userBytes, "ADUser" + 3);
			} catch (Exception ignore) {
			}
		}

		// A third parameter such as "reg#1" becomes "&reg=1"; processResponse later looks for
		// "reg=1" in pendingUrl to tell a registration from a login.
		String extraParams = "";
		String options;
		if ((options = paramTokenizer.nextToken()) != null) {
			extraParams = "&" + options;
			extraParams = extraParams.replace('#', '=');
		}

		// The password itself is not sent: upass carries hashString(password) as a signed decimal
		// number, and the name is percent-encoded.
		String url = serverUrl + "/doLog?apid=" + this.midlet.fxGetAppID() + "&uname=" + urlEncode(login) + "&upass=" + hashString(password) + extraParams;
		// An empty third parameter leaves a lone '&' at the end, which is removed here.
		char lastChar = url.charAt(url.length() - 1);
		if (lastChar == '&') {
			url = url.substring(0, url.length() - 1);
		}

		pendingUrl = url;
		startWorker(action);
	}

	/**
	 * Each call starts a new thread. The caller must set pendingUrl and, for a POST,
	 * pendingPostBody before calling, because the thread reads them from static fields.
	 */
	private void startWorker(byte action) {
		pendingAction = action;
		Thread worker = new Thread(this);
		worker.start();
	}

	private static final byte TASK_GET_USER = 1;

	private static final byte TASK_REGISTER = 2;

	private static final byte TASK_CONTENT_LOAD = 4;

	private static final byte TASK_CONTENT_LOAD_FAILED = 16;

	private static final byte TASK_FXGAME_START = 32;

	/**
	 * Entries loaded by reportScore and listed in its body; once the server accepts that report
	 * (action 32), they are zeroed, marked used and dropped.
	 */
	private Vector cacheEntries;

	/**
	 * Runs on the worker thread with the raw reply, which is null when the request failed. The
	 * reply starts with a header whose first item is "U:<user id>" and whose second carries the
	 * block count; only this header is decoded here, and loadCacheBlocks reads the rest.
	 */
	private void processResponse(byte action, byte[] data) {

		pendingAction = TASK_NONE;

		byte[] responseBytes = null;
		String responseString = null;

		if (data != null) {

			// only the header up to the second ';' is decoded here
			if (data.length > 50) {
				// For a long reply beginning "U:17;X:2;..." the header bytes are "U:17;X:2;". A
				// long reply with fewer than two ';' leaves responseBytes null; the String
				// constructor then throws, and responseString becomes null.
				boolean foundFirstSemicolon = false;
				for (int i = 0; i < data.length; i++) {
					if (data[i] == 59) {

						if (!foundFirstSemicolon) {

							foundFirstSemicolon = true;
							continue;
						}
						responseBytes = new byte[i + 1];
						System.arraycopy(data, 0, responseBytes, 0, i + 1);
						break;
					}
				}
			} else {
				responseBytes = data;
			}

			try {

				responseString = new String(responseBytes, "UTF-8");
			} catch (Exception e) {
				responseString = null;
			}
		}
		// A failed request shows screen 16 once launchCount exceeds maxRetries, runtimeSeconds
		// reaches adIntervalMs, or no download has succeeded yet (no ADlastd3 record). On a first
		// launch, launchCount 1 is not above 1, but the missing record still leads to screen 16.
		if (responseString == null && (launchCount > this.maxRetries || runtimeSeconds >= this.adIntervalMs || readRecord("ADlastd" + 3) == null)) {
			showScreen(TASK_CONTENT_LOAD_FAILED);

			return;
		}
		if (action == TASK_GET_USER || action == TASK_REGISTER || action == 3) {

			String tmp;
			if (responseString == null) {
				startFromCache(TASK_CONTENT_LOAD);
			} else {
				Tokenizer t = new Tokenizer(responseString, ';');
				t = new Tokenizer(t.nextToken(), ':');
				// A header starting with 'U' and an id other than "-1" means the login or
				// registration was accepted.
				if (t.nextToken().charAt(0) == 'U' && (tmp = t.nextToken()).compareTo("-1") != 0) {
					userId = tmp;

					// An accepted registration shows screen 102, and action 1 reports with zero
					// blocks requested; an accepted plain login asks for new blocks at once.
					if ((action != 3 && pendingUrl.indexOf("reg=1") != -1) || action == 1) {
						if (action == 1) {
							reportScore(0);
						} else {
							this.checking = false;
							showScreen((byte) 102);
						}
					} else {
						this.checking = false;
						startWithStoreCount();
					}
				} else if (pendingUrl.indexOf("reg=1") >= 0) {
					showScreen((byte) 101);
				} else {
					showScreen((byte) 100);
				}
			}
		} else if (action == 14) {
			if (responseString == null) {
				showScreen(TASK_CONTENT_LOAD_FAILED);
			} else {
				showScreen((byte) 19);
			}
		} else if (action == TASK_FXGAME_START) {
			try {
				Tokenizer srv = new Tokenizer(responseString, ';');
				Tokenizer statusTok = new Tokenizer(srv.nextToken(), ':');
				if (statusTok.nextToken().charAt(0) == 'U' && statusTok.nextToken().compareTo("-1") != 0) {
					if (this.cacheEntries != null) {
						for (int i = 0; i < this.cacheEntries.size(); i++) {
							CacheEntry cacheEntry = (CacheEntry) this.cacheEntries.elementAt(i);
							cacheEntry.reported = 0;
							cacheEntry.views = 0;
							cacheEntry.setUsed(true);
							cacheEntry.setReady(false);
						}
						this.cacheEntries.removeAllElements();
						this.cacheEntries = null;
					}
					String lastTs = "" + System.currentTimeMillis();
					writeRecord(lastTs.getBytes(), "ADlastd" + 3);
					runtimeSeconds = 1L;
					launchCount = 0;

					loadCacheBlocks(data, responseString);
					startFromCache(TASK_CONTENT_LOAD);
				} else {
					throw new Exception("IdTestFailure sHeader=" + responseString);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				showScreen((byte) 104);
			}
		}
		try {
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the block count from the header's second item and, when it is positive, decodes the
	 * whole reply and stores each "B:" section as a CacheEntry. A section reads
	 * "id:mode:expiry:count:<skipped>:score;body"; for example, id 12, mode 1, count 3 and score 5
	 * are followed by the body.
	 */
	private void loadCacheBlocks(byte[] data, String header) {
		Tokenizer response = new Tokenizer(header, ';');
		Tokenizer statusToken = new Tokenizer(response.nextToken(), ':');
		statusToken.nextToken();
		statusToken.nextToken();
		int blockCount = 0;
		try {
			Tokenizer blockCountToken = new Tokenizer(response.nextToken(), ':');
			blockCountToken.nextToken();
			blockCount = Integer.parseInt(blockCountToken.nextToken());
		} catch (Exception ignore) {
		}
		if (blockCount > 0) {
			String responseStr = decodeResponse(data);
			int indexOffset = 0;
			// The search starts one past the previous hit, and each section runs to the next "B:"
			// or to the end of the text.
			while ((indexOffset = responseStr.indexOf("B:", indexOffset + 1)) > 0) {
				String blockSrc;
				if (responseStr.indexOf("B:", indexOffset + 1) > 0) {
					blockSrc = responseStr.substring(indexOffset + 2, responseStr.indexOf("B:", indexOffset + 1));
				} else {
					blockSrc = responseStr.substring(indexOffset + 2);
				}
				CacheEntry entry = new CacheEntry();
				Tokenizer blockTok = new Tokenizer(blockSrc, ':');
				try {
					entry.id = Long.parseLong(blockTok.nextToken());
					entry.mode = Integer.parseInt(blockTok.nextToken());
					entry.expiry = Long.parseLong(blockTok.nextToken());
					entry.count = Integer.parseInt(blockTok.nextToken());
					blockTok.nextToken();
					char savedDelim = blockTok.delimiter;
					// The score ends at ';' rather than ':', so the delimiter is switched for that
					// one token and then restored.
					blockTok.delimiter = ';';
					entry.score = Integer.parseInt(blockTok.nextToken());
					blockTok.delimiter = savedDelim;
					entry.views = 0;
					entry.reported = 0;
					entry.extra = "";
					entry.body = blockSrc.substring(blockSrc.indexOf(blockTok.nextToken()));
					// Trailing ";;" is removed, so the body "S:L:Hi;;" is stored as "S:L:Hi".
					if (entry.body.endsWith(";;")) {
						entry.body = entry.body.substring(0, entry.body.length() - 2);
					}
					// a block the phone already had is replaced: its images go with it
					CacheEntry.open("ad" + 3 + entry.id).deleteImages();
					// A block that fails to parse is skipped, and the blocks after it are still
					// read.
					entry.setUsed(false);
				} catch (Exception ignore) {
				}
			}
		}
	}

	// Copies the response text; embedded binary payloads are saved to record stores and replaced by their store index.
	private String decodeResponse(byte[] data) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		String targetSize = "";
		int size = 0;
		int mode = 0;
		String ret = null;

		// Mode 0 copies bytes and looks for a tag byte (68 or 80) followed by a 58; mode 1
		// collects the decimal size up to the next 58; mode 2 stores that many raw bytes with
		// storeImageRecord, writes the returned index (or -1) in their place and goes back to mode
		// 0.
		for (int i = 0; i < data.length; i++) {
			switch (mode) {
			case 0:

				try {
					if (i + 1 < data.length && data[i + 1] == 58) {
						// For a 68 tag, the leading fields are copied into the text up to and
						// including a 58 byte, and the size that follows is read in mode 1.
						if (data[i] == 68) {
							mode = 1;
							stream.write(data[i++]);
							stream.write(data[i++]);
							stream.write(data[i++]);
							stream.write(data[i++]);
							while (data[i] != 58) {
								stream.write(data[i++]);
							}
							do {
								stream.write(data[i++]);
							} while (data[i] != 58);
							stream.write(data[i]);

						} else if (data[i] == 80) {
							// For an 80 tag, the tag and its 58 are dropped and two bytes are
							// copied, or four when the first is 73; the i-- offsets the loop's own
							// increment, so mode 1 starts right after them.
							mode = 1;
							i += 2;
							stream.write(data[i++]);
							stream.write(data[i++]);
							if (data[i - 2] == 73) {
								stream.write(data[i++]);
								stream.write(data[i++]);
							}
							i--;
						} else {
							stream.write(data[i]);
						}
					} else {
						stream.write(data[i]);
					}
				} catch (Exception ignore) {
				}
				break;
			case 1:
				if (data[i] == 58) {
					// Digits such as "1024" collected in mode 1 become size 1024 when the closing
					// 58 is reached.
					size = Integer.parseInt(targetSize);
					targetSize = "";
					mode = 2;
				} else {
					targetSize = targetSize + (char) data[i];
				}
				break;
			case 2:
				try {
					stream.write(String.valueOf(storeImageRecord(data, i, size)).getBytes());
				} catch (Exception ignore) {
				}
				// i moves by size - 1 here and by one in the for loop, so exactly size payload
				// bytes are skipped from the text.
				i += size - 1;
				mode = 0;
				break;
			}

		}
		try {
			ret = new String(stream.toByteArray(), "UTF-8");
		} catch (Exception ignore) {
		}
		return ret;
	}

	// FNV-style hash multiplied by a base-131 polynomial hash of the same text
	private static int hashString(String s) {
		int FNV_32_INIT = -2128831035;
		int hval = 0;
		int lh = 0;
		// Both parts wrap in 32-bit int arithmetic; an empty string gives 0 * 0 = 0.
		for (int i = 0; i < s.length(); i++) {
			hval *= FNV_32_INIT;
			hval ^= s.charAt(i);
			lh *= 131;
			lh += s.charAt(i);
		}
		return hval * lh;
	}

	// The text as a URL's query value: its UTF-8 bytes, each but letters, digits and "-_.*" as %XX
	private static String urlEncode(String text) {
		StringBuffer encoded = new StringBuffer();
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
				encoded.append((char) b);
			} else {
				// OR-ing with 0x100 keeps two hex digits: b = 0x2F gives "12f", whose last two
				// characters form "%2F", and a space becomes "%20".
				encoded.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
			}
		}
		return encoded.toString();
	}

	/**
	 * Returns "<property name>*<value>" for the first listed property that is set and non-empty,
	 * or "" when none is.
	 */
	private static String readImei() {
		String imei = null;
		String result = "";
		String[] properties = { "com.siemens.IMEI", "com.samsung.imei", "com.sonyericsson.imei", "IMEI", "com.motorola.IMEI", "phone.imei", "com.nokia.IMEI" };

		for (int i = 0; i < properties.length; i++) {
			imei = System.getProperty(properties[i]);
			if (imei != null && imei.length() > 0) {
				imei = properties[i] + "*" + imei;
				break;
			}
		}
		if (imei != null && imei.length() > 0) {
			result = imei;
		}
		return result;
	}

	/**
	 * Requests as many blocks as there are free cache slots: with maxStores 5 and two "ad3" stores
	 * it asks for 3, and more stores than maxStores give a negative count.
	 */
	private void startWithStoreCount() {
		int usedStores = 0;
		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].startsWith("ad" + 3)) {
					usedStores++;
				}
			}
		}
		int blocksNeeded = maxStores - usedStores;

		reportScore(blocksNeeded);
	}

	private static String imei;

	int screenWidth;

	int screenHeight;

	/**
	 * Kilobytes received so far, updated together with the progress percentage for the loading
	 * canvas and reset by showLoadingCanvas.
	 */
	int downloadedKb;

	int downloadCost;

	/**
	 * Builds the doProc POST. The URL carries the app id, user id, hashed password and
	 * distributor. The body lists device data, the current and last-download times,
	 * runtimeSeconds, the score with its hash and the requested block count, plus one
	 * "B:id:views:reported:extra;" item for each stored entry. The action-32 worker then sends it,
	 * and processResponse stores the reply.
	 */
	private void reportScore(int blocksToLoad) {

		if (this.loadingCanvas != null) {
			getDisplay().setCurrent(this.loadingCanvas);
		}

		String url = serverUrl + "/doProc?" + "apid=" + this.midlet.fxGetAppID() + "&uid=" + userId + "&upass=" + hashString(userPassword) + ((distributorId == null) ? "" : ("&d=" + distributorId));
		int score = this.midlet.fxGetScore();

		// The score hash covers app name, user name and score joined together, so "Game", "bob"
		// and 120 hash the text "Gamebob120".
		String currentScoreKey = this.midlet.fxGetAppName() + userName + Integer.toString(score);

		String infoStr = "I:" + 3 + ":" + this.screenWidth + ":" + this.screenHeight + ":" + deviceModel + ":" + this.localeCodes[this.localeIndex] + ":" + "" + "IMEI=" + readImei() + ":" + 
				";" + "CT:" + System.currentTimeMillis() + ";" + 
				"LT:" + readLongRecord("ADlastd" + 3) + ";" + 
				"RT:" + runtimeSeconds + ";" + 
				"SCORE:" + score + ":" + 
				"H=" + hashString(currentScoreKey) + ";" + 
				"REQB:" + blocksToLoad + ";";

		// Kept in the field so that processResponse can reset exactly the entries that were
		// reported.
		this.cacheEntries = CacheEntry.loadAll();
		if (this.cacheEntries != null) {
			for (int i = 0; i < this.cacheEntries.size(); i++) {
				CacheEntry entry = (CacheEntry) this.cacheEntries.elementAt(i);
				infoStr = infoStr + "B:" + entry.id + ":" + entry.views + ":" + entry.reported + ":";
				if (entry.extra != null) {
					infoStr = infoStr + entry.extra;
				}
				infoStr = infoStr + ";";
			}
		}
		pendingPostBody = infoStr;
		pendingUrl = url;
		startWorker(TASK_FXGAME_START);
	}

	/**
	 * Keeps r so that popScreen can return to it, then shows the screen for action.
	 */
	public final void pushScreen(ResultScreen r, byte action) {
		this.screenStack.push(r);
		showScreen(action);
	}

	/**
	 * Rebuilds the screen on top of the stack; with an empty stack, pop throws
	 * EmptyStackException.
	 */
	public final void popScreen() {
		ResultScreen prevScreen = (ResultScreen) this.screenStack.pop();
		getDisplay().setCurrent(prevScreen.build());
	}

	/**
	 * Maps a screen number to its text and to the action its buttons report back. Several numbers
	 * report a different action: 102 reports 6, 103 reports 9, 104 reports 4, and 100 and 101
	 * report 2 like the sign-up form. An unlisted number leaves screen null, and build then
	 * throws.
	 */
	private ResultScreen showScreen(byte number) {
		ResultScreen screen = null;

		switch (number) {

		case 2:
			screen = new ResultScreen(headerTexts[this.localeIndex] + welcomeNewTexts[this.localeIndex] + registerScreenTexts[this.localeIndex] + gprsGreetingTexts[this.localeIndex], this.midlet, this, (byte) 2);
			break;

		case 17:
			screen = new ResultScreen(headerTexts[this.localeIndex] + welcomeTexts[this.localeIndex] + adFooterLinks[this.localeIndex] + supportTexts[this.localeIndex] + backButtonTexts[this.localeIndex], this.midlet, this,
					(byte) 17);
			break;

		case 18:
			screen = new ResultScreen(headerTexts[this.localeIndex] + gprsHelpTexts[this.localeIndex] + backButtonTexts[this.localeIndex], this.midlet, this, (byte) 18);
			break;

		case 14:
			screen = new ResultScreen(headerTexts[this.localeIndex] + testConnectionTexts[this.localeIndex], this.midlet, this, (byte) 14);
			break;

		case 19:
			screen = new ResultScreen(headerTexts[this.localeIndex] + successTexts[this.localeIndex] + signUpTexts[this.localeIndex], this.midlet, this, (byte) 19);
			break;

		case 102:
			screen = new ResultScreen(headerTexts[this.localeIndex] + registeredTexts[this.localeIndex], this.midlet, this, (byte) 6);
			break;

		case 103:
			// The app name and the encoded user name select the ratings page that the link on this
			// screen opens.
			scoreUrlPath = "/wap/ac_showscore.jsp?app=" + this.midlet.fxGetAppName() + "_" + urlEncode(userName);
			screen = new ResultScreen(headerTexts[this.localeIndex] + scoreTexts[this.localeIndex] + Tokenizer.encodeField(serverUrl, ':') + scoreUrlPath + ";", this.midlet, this, (byte) 9);
			break;

		case 104:
			screen = new ResultScreen(headerTexts[this.localeIndex] + wrongPackageTexts[this.localeIndex], this.midlet, this, (byte) 4);
			break;

		case 16:
			screen = new ResultScreen(headerTexts[this.localeIndex] + failureTexts[this.localeIndex], this.midlet, this, (byte) 16);
			break;

		case 100:
			screen = new ResultScreen(headerTexts[this.localeIndex] + loginFailedTexts[this.localeIndex] + registerScreenTexts[this.localeIndex], this.midlet, this, (byte) 2);
			break;

		case 101:
			screen = new ResultScreen(headerTexts[this.localeIndex] + userExistsTexts[this.localeIndex] + registerScreenTexts[this.localeIndex], this.midlet, this, (byte) 2);
			break;

		case 21:
			screen = new ResultScreen(headerTexts[this.localeIndex] + this.modelUnknownTexts[this.localeIndex] + this.modelChoiceTexts[this.localeIndex] + this.downloadTexts[this.localeIndex]
					+ "http:://www.gameport.example/download.jsp?mp=app=" + midlet.fxGetAppName() + ",dt=" + distributorId + ",r=" + 1, this.midlet, this, (byte) 21);
			break;
		}

		getDisplay().setCurrent(screen.build());
		return screen;
	}

	/**
	 * Removes every space and dash, so "Xy 10-0" becomes "Xy100"; matchModelIndex compares models
	 * in this form.
	 */
	private static String stripSpacesAndDashes(String source) {
		StringBuffer buf = new StringBuffer(source.length());
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) != ' ' && source.charAt(i) != '-') {
				buf.append(source.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Each table row is "brand:prefix,prefix,...". If the lowercased candidate starts with one of
	 * a row's prefixes, the rest, without spaces and dashes, must equal a normalized list entry
	 * after that row's brand. For example, row "Acme:ACM-" with entry "Acme X 100" (normalized
	 * "acmex100") matches "ACM-X100", because the rest is "x100". Returns the first matching
	 * index, or -1.
	 */
	private int matchModelIndex(String candidate, Vector models) {
		String[] prefixTable = { "Alcatel:Alcatel-", "BenQ-Siemens:SIE-", "BenQ:BenQ ,BENQ-,BENQ", "BlackBerry:BlackBerry", "LG:LG/,LG-,LGE-", "Motorola:MOT-,MOT-MIB,Motorola,Motorola-", "NEC:NEC-", "Nokia:Nokia",
				"Panasonic:Panasonic-", "Pantech:Pantech-PN,Pantech-,Pantech", "Philips:PHILIPS-,PHILIPS , PHILIPS", "Sagem:Sagem-", "Sharp:Sharp-TM,Sharp-TQ,Sharp-", "Siemens:SIE-", "SonyEricsson:SonyEricsson",
				"Voxtel:Voxtel-", "Samsung:Samsung" };

		Vector normalizedModels = new Vector(models.size());
		for (int i = 0; i < models.size(); i++) {
			normalizedModels.addElement(stripSpacesAndDashes((String) models.elementAt(i)).toLowerCase());
		}
		candidate = candidate.toLowerCase();

		for (int i = 0; i < prefixTable.length; i++) {
			int colon = prefixTable[i].indexOf(':');
			String brand = prefixTable[i].substring(0, colon).toLowerCase();
			Tokenizer prefixes = new Tokenizer(prefixTable[i].substring(colon + 1), ',');

			String prefix;
			while ((prefix = prefixes.nextToken()) != null) {
				prefix = prefix.toLowerCase();
				if (candidate.startsWith(prefix)) {

					String model = candidate.substring(prefix.length());
					model = stripSpacesAndDashes(model);

					for (int j = 0; j < normalizedModels.size(); j++) {
						String known = (String) normalizedModels.elementAt(j);
						if (known.startsWith(brand) && known.substring(brand.length()).equals(model)) {
							return j;
						}
					}

				}
			}
		}
		return -1;
	}

	/**
	 * The iMidlet must also be a MIDlet, or the cast throws ClassCastException.
	 */
	private Display getDisplay() {
		return Display.getDisplay((MIDlet) this.midlet);
	}

	private String getAppProperty(String property) {
		return ((MIDlet) this.midlet).getAppProperty(property);
	}

	/**
	 * Static access from other classes in the package; it clears the flag and returns false.
	 */
	static boolean clearCanvasShown(AdRuntime runtime, boolean shown) {
		runtime.canvasShown = false;
		return false;
	}

	static Display getDisplayOf(AdRuntime runtime) {
		return runtime.getDisplay();
	}

	static boolean isCanvasShown(AdRuntime runtime) {
		return runtime.canvasShown;
	}

	/**
	 * Starts a worker with action 64, which run hands to detectDevice.
	 */
	static void startDeviceDetection(AdRuntime runtime, byte action) {
		runtime.startWorker((byte) 64);
	}
}
