/*
 * Static helpers that push a game-key layout into the settings of several Android emulators before
 * they start. Each Set*Config method follows one path: checkModel refreshes defaultKeymap for the
 * device, an optional int-array "keymap" extra is read from the launching Activity's Intent, an
 * absent or shorter-than-17 array falls back to defaultKeymap, the array is unpacked into a
 * KeyValueInfo stored in the static keyVal, and that emulator's preference keys or config file are
 * written. Except the DraStic variant, they all read and set one "hassetkeymap" flag in this app's
 * default SharedPreferences. So after any of them commits, later calls rewrite settings only when
 * the Intent brings a new keymap. AssetToFile and CopyFile are one-shot copies that never
 * overwrite an existing destination.
 */
package com.fenlelio.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 游戏模拟器自动设置一些辅助代码
 * */
public class EmuUtils {
	/**
	 * Seventeen slots that KeyValueInfo reads by index: 0-3 up, down, left, right; 4-5 L1 and R1;
	 * 6-9 Triangle, Cross, Square, Circle; 10-11 Select and Start; 12-13 L2 and R2; 14 the
	 * virtual-pad switch; 15-16 Ext1 and Ext2. Every Set*Config method uses this array when the
	 * Intent gives no keymap or one shorter than 17. Slot 14 is 0 here, so the default layout
	 * turns ShowVPad off.
	 */
	public static int[] defaultKeymap = { 19,20,21,22,102,103,99,97,100,96,109,108,104,105,0,0,0 };
	/**
	 * Last layout unpacked by any Set*Config method. It stays null until one of them passes its
	 * gate, and each later pass replaces it.
	 */
	public static KeyValueInfo keyVal = null;
	
	/**
	 * Called first by every Set*Config method. The model name is upper-cased before the test, so
	 * "shield" in any case matches. A match swaps in a layout that differs in slot 10 (109 becomes
	 * 106) and slot 15 (0 becomes 107). The swap is one-way: nothing here restores the first
	 * array, and other devices keep whatever the field already holds.
	 */
	public static void checkModel(){
		if(Build.MODEL.toUpperCase().contains("SHIELD")){
			defaultKeymap = new int[]{ 19,20,21,22,102,103,99,97,100,96,106,108,104,105,0,107,0};
		}
	}
	
	/**
	 * 复制Assets文件到指定路径
	 * @param context 上下文对象
	 * @param assetFileName asset里的文件名
	 * @param saveFilename 要保存的文件名(包含假设全路径)
	 * @return true 保存成功， false保存失败
	 * */
	public static final boolean  AssetToFile(Context context,String assetFileName,String saveFilename){
		boolean result=false;
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Every "[sd]" in the destination is replaced by the external storage root, so
		// "[sd]/epsxe/bios/x" ends up under that root. The asset name is used exactly as given.
		saveFilename=saveFilename.replace("[sd]", sdcard);
		// An existing destination is never overwritten and is reported as false. Callers can
		// therefore run this on every start, and only the first call copies anything.
		if(new File(saveFilename).exists()){
			result=false;
		}else{
			String saveFilePath = new File(saveFilename).getParent();
			// Missing parent folders are created first, because FileOutputStream does not create
			// directories. The mkdirs result is not checked, so a failure there shows up as an
			// IOException when the output stream opens.
			if(!new File(saveFilePath).exists()){
				Log.e("create dir",saveFilePath);
				new File(saveFilePath).mkdirs();
			}
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				inStream = context.getAssets().open(assetFileName);
				outStream=new FileOutputStream(saveFilename);
				byte[] buffer=new byte[1024];
				int len=0;
				// Copies in 1024-byte chunks until read returns -1. result is set only on that
				// normal end. If an IOException happens mid-copy, finally closes both streams and
				// the method returns false.
				while(true){
					len = inStream.read(buffer);
					if (len==-1){
						inStream.close();
						outStream.flush();
						outStream.close();
						result=true;
						break;
					}
					outStream.write(buffer,0,len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on both paths. After a normal end the loop has already closed both streams;
				// after an exception this is the only close.
				try {
					if (inStream != null) inStream.close();
					if (outStream != null) outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * 拷贝文件到指定路径
	 * @param fileName 源文件名(包含全路径)
	 * @param saveFilename 要保存的文件名(包含假设全路径)
	 * @return true 保存成功， false保存失败
	 * */
	public static final boolean  CopyFile(String fileName,String saveFilename){
		boolean result=false;
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Only the destination gets the "[sd]" substitution; the source path must already be
		// absolute.
		saveFilename=saveFilename.replace("[sd]", sdcard);
		// Returns false before any directory is created when the destination already exists or the
		// source is missing.
		if(new File(saveFilename).exists() || !new File(fileName).exists()){
			result=false;
		}else{
			String saveFilePath = new File(saveFilename).getParent();
			if(!new File(saveFilePath).exists()){
				Log.e("create dir",saveFilePath);
				new File(saveFilePath).mkdirs();
			}
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				inStream = new FileInputStream(fileName);
				outStream=new FileOutputStream(saveFilename);
				byte[] buffer=new byte[1024];
				int len=0;
				// Same 1024-byte chunk copy as AssetToFile. result turns true only when read
				// returns -1; an IOException leaves it false after the finally block closes both
				// streams.
				while(true){
					len = inStream.read(buffer);
					if (len==-1){
						inStream.close();
						outStream.flush();
						outStream.close();
						result=true;
						break;
					}
					outStream.write(buffer,0,len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inStream != null) inStream.close();
					if (outStream != null) outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * 模拟器启动时睡眠
	 * */
	public static final boolean Sleep(){
		try {
			// Blocks the calling thread for 5000 ms. An interrupt ends the wait early and only
			// prints the trace. The method returns false in every case.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 设置ePSXE模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetEpsxeConfig(Context context){
		checkModel();
		// context must be an Activity, or this cast throws ClassCastException. Its Intent is the
		// only source of the "keymap" extra here.
		Intent intent = ((Activity) context).getIntent();
		// These two copies run on every call, outside the hassetkeymap gate. AssetToFile skips
		// them once the files exist, and gpuPref and biosPref below point at these same two paths.
		AssetToFile(context, "libopenglplugin.so", "[sd]/epsxe/bios/libopenglplugin.so");
		AssetToFile(context, "SCPH1001.BIN", "[sd]/epsxe/bios/SCPH1001.BIN");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		// Gate shared by the Set*Config methods: write when no layout has been recorded yet, or
		// when the caller passes a new keymap that must replace the stored one. If the flag is
		// already true and there is no extra, nothing is written and keyVal keeps its previous
		// value.
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			// A null or short array, for example one with 16 entries, falls back to defaultKeymap.
			// Longer arrays are accepted, and KeyValueInfo ignores entries past index 16.
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}
	
			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			
			// The pad-type keys are written only when the virtual pad is off. With ShowVPad true,
			// whatever values these keys already hold stay unchanged.
			if(!keyVal.ShowVPad){
				spEditor.putString("inputPadTypePref", "1");
				spEditor.putString("inputPaintPadModePref", "2");
			}
			
			spEditor.putString("videoRendererPref", "2"); 
			spEditor.putString("videoDitherPref", "1");
			// Absolute paths resolved at call time, matching the destinations of the asset copies
			// above.
			spEditor.putString("gpuPref", Environment.getExternalStorageDirectory().getAbsolutePath() + "/epsxe/bios/libopenglplugin.so");
			spEditor.putString("biosPref", Environment.getExternalStorageDirectory().getAbsolutePath() + "/epsxe/bios/SCPH1001.BIN");
			
			// Each P1 key takes one KeyValueInfo slot; Cross is stored under "P1X". Ext1 and Ext2
			// are not written.
			spEditor.putInt("P1Up", keyVal.UP);
			spEditor.putInt("P1Down", keyVal.DOWN);
			spEditor.putInt("P1Left", keyVal.LEFT);
			spEditor.putInt("P1Right", keyVal.RIGHT);
			spEditor.putInt("P1L1", keyVal.L1);
			spEditor.putInt("P1R1", keyVal.R1);
			spEditor.putInt("P1Triangle", keyVal.Triangle);
			spEditor.putInt("P1X", keyVal.Cross);
			spEditor.putInt("P1Square", keyVal.Square);
			spEditor.putInt("P1Circle", keyVal.Circle);
			spEditor.putInt("P1Select", keyVal.Select);
			spEditor.putInt("P1Start", keyVal.Start);
			spEditor.putInt("P1L2", keyVal.L2);
			spEditor.putInt("P1R2", keyVal.R2);
			spEditor.putBoolean("hassetkeymap", true);
			// commit writes synchronously, and the flag goes out in the same edit as the keys. A
			// later call therefore never sees the flag set without the layout.
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置PPSSPP模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetPpssppConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();

			// Same gate and short-array fallback as SetEpsxeConfig.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
			int[] keymap = intent.getIntArrayExtra("keymap");
			if(!hassetkeymap || keymap!=null){
				SharedPreferences.Editor spEditor;
				if(null==keymap || keymap.length<17 ){
					keymap=defaultKeymap;
				}
				
				//存储辅助器
				keyVal=new KeyValueInfo(keymap);
				
				//写入文件
				File keymapFile=new File(context.getFilesDir(),"controls.ini");
				// Both INI files live in this app's private files directory, not on external
				// storage. They are fully rewritten each time the gate passes.
				File settingsFile= new File(context.getFilesDir(),"ppsspp.ini");
				
				// Control INI built from keyVal. Directions, face buttons, Start and Select use a
				// "10-" prefix, while L, R, Unthrottle and SpeedToggle use "0-". The analog, pause
				// and right-analog lines are fixed. With the default layout the Up line reads "Up
				// = 10-19" and Unthrottle takes L2, 104. Every line ends in CRLF.
				String defaultControls=
						"[ControlMapping]\r\n"
						+"Up = 10-"+keyVal.UP+"\r\n"
						+"Down = 10-"+keyVal.DOWN+"\r\n"
						+"Left = 10-"+keyVal.LEFT+"\r\n"
						+"Right = 10-"+keyVal.RIGHT+"\r\n"
						+"Circle = 10-"+keyVal.Circle+"\r\n"
						+"Cross = 10-"+keyVal.Cross+"\r\n"
						+"Square = 10-"+keyVal.Square+"\r\n"
						+"Triangle = 10-"+keyVal.Triangle+"\r\n"
						+"Start = 10-"+keyVal.Start+"\r\n"
						+"Select = 10-"+keyVal.Select+"\r\n"
						+"L = 0-"+keyVal.L1+"\r\n"
						+"R = 0-"+keyVal.R1+"\r\n"
						+"An.Up = 10-4003\r\n"
						+"An.Down = 10-4002\r\n"
						+"An.Left = 10-4001\r\n"
						+"An.Right = 10-4000\r\n"
						+"Unthrottle = 0-"+keyVal.L2+"\r\n"
						+"SpeedToggle = 0-"+keyVal.R2+"\r\n"
						+"Pause = 0-107\r\n"
						+"RapidFire = 0-0\r\n"
						+"RightAn.Up = 0-0\r\n"
						+"RightAn.Down = 0-0\r\n"
						+"RightAn.Left = 0-0\r\n"
						+"RightAn.Right = 0-0\r\n";
				String lang="en_US";
				// Only the language code is checked, so any "zh" locale, whatever its region, gets
				// zh_CN; every other language gets en_US.
				if (Locale.getDefault().getLanguage().equals("zh")){
					lang="zh_CN";
				}
				// Fixed settings apart from Language and the two touch-control lines, which both
				// print "True" or "False" from ShowVPad. Unlike the other lines, the last one has
				// no trailing CRLF.
				String defaultSettings=
						"[General]\r\n"
						+"FirstRun = False\r\n"
						+"Enable Logging = True\r\n"
						+"AutoLoadLast = False\r\n"
						+"AutoRun = True\r\n"
						+"Browse = False\r\n"
						+"ConfirmOnQuit = False\r\n"
						+"IgnoreBadMemAccess = True\r\n"
						+"CurrentDirectory = /mnt/sdcard/\r\n"
						+"ShowDebuggerOnLoad = False\r\n"
						+"ReportingHost = default\r\n"
						+"Recent = \r\n"
						+"AutoSaveSymbolMap = False\r\n"
						+"Language = "+lang+"\r\n"
						+"NumWorkerThreads = 0\r\n"
						+"MaxRecent = 30\r\n"
						+"EnableCheats = False\r\n"
						+"ScreenshotsAsPNG = False\r\n"
						+"StateSlot = 0\r\n"
						+"GridView1 = True\r\n"
						+"GridView2 = True\r\n"
						+"GridView3 = True\r\n"
						+"[CPU]\r\n"
						+"Jit = True\r\n"
						+"SeparateCPUThread = True\r\n"
						+"SeparateIOThread = True\r\n"
						+"FastMemory = True\r\n"
						+"CPUSpeed = 0\r\n"
						+"[Graphics]\r\n"
						+"ShowFPSCounter = 0\r\n"
						+"ResolutionScale = 1\r\n"
						+"RenderingMode = 0\r\n"
						+"SoftwareRendering = False\r\n"
						+"HardwareTransform = True\r\n"
						+"TextureFiltering = 1\r\n"
						+"SSAA = False\r\n"
						+"FrameSkip = 4\r\n"
						+"FrameRate = 0\r\n"
						+"ForceMaxEmulatedFPS = 60\r\n"
						+"AnisotropyLevel = 0\r\n"
						+"VertexCache = True\r\n"
						+"StretchToDisplay = True\r\n"
						+"TrueColor = True\r\n"
						+"MipMap = True\r\n"
						+"TexScalingLevel = 1\r\n"
						+"TexScalingType = 0\r\n"
						+"TexDeposterize = False\r\n"
						+"VSyncInterval = False\r\n"
						+"[Sound]\r\n"
						+"Enable = True\r\n"
						+"EnableAtrac3plus = True\r\n"
						+"VolumeBGM = 7\r\n"
						+"VolumeSFX = 7\r\n"
						+"[Control]\r\n"
						+"ShowStick = "+( keyVal.ShowVPad ? "True" : "False")+"\r\n"
						+"ShowTouchControls = "+( keyVal.ShowVPad ? "True" : "False")+"\r\n"
						+"AccelerometerToAnalogHoriz = False\r\n"
						+"TouchButtonOpacity = 65\r\n"
						+"ButtonScale = 1.150000\r\n"
						+"[SystemParam]\r\n"
						+"NickName = PPSSPP\r\n"
						+"Language = 1\r\n"
						+"TimeFormat = 1\r\n"
						+"DateFormat = 1\r\n"
						+"TimeZone = 0\r\n"
						+"DayLightSavings = False\r\n"
						+"ButtonPreference = 1\r\n"
						+"LockParentalLevel = 0\r\n"
						+"WlanAdhocChannel = 0\r\n"
						+"WlanPowerSave = False\r\n"
						+"EncryptSave = True\r\n"
						+"[Debugger]\r\n"
						+"DisasmWindowX = -1\r\n"
						+"DisasmWindowY = -1\r\n"
						+"DisasmWindowW = -1\r\n"
						+"DisasmWindowH = -1\r\n"
						+"ConsoleWindowX = -1\r\n"
						+"ConsoleWindowY = -1\r\n"
						+"FontWidth = 8\r\n"
						+"FontHeight = 12\r\n"
						+"DisplayStatusBar = True";
				FileOutputStream fos = null;
				try {
					// append=false truncates each file. controls.ini is written before ppsspp.ini,
					// and the flag is committed only after both writes finish. Any exception
					// leaves hassetkeymap unset, so the next call retries the whole write.
					fos = new FileOutputStream(keymapFile, false);
					// getBytes uses the platform default charset; every character produced here is
					// ASCII.
					fos.write(defaultControls.getBytes());
					fos.close();
					fos = new FileOutputStream(settingsFile, false);
					fos.write(defaultSettings.getBytes());
					fos.close();
					
					spEditor = sp.edit();
					spEditor.putBoolean("hassetkeymap", true);
					spEditor.commit();
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the second stream if a write threw before its explicit close; after
					// success this close repeats one already done.
					try {
						if (fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		return false;
	}
	
	/**
	 * 设置Wonderdroid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetWonderdroidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			// Direction slots X1 to X4 go up, right, down, left, so RIGHT lands in X2 and LEFT in
			// X4. Triangle and Square take Y1 and Y2, and L1 and R1 take Y3 and Y4. Select, L2,
			// R2, Ext1 and Ext2 get no key here.
			spEditor.putInt("hwcontrolX1", keyVal.UP);
			spEditor.putInt("hwcontrolX3", keyVal.DOWN);
			spEditor.putInt("hwcontrolX2", keyVal.RIGHT);
			spEditor.putInt("hwcontrolX4", keyVal.LEFT);
			spEditor.putInt("hwcontrolA", keyVal.Circle);
			spEditor.putInt("hwcontrolB", keyVal.Cross);
			spEditor.putInt("hwcontrolY1", keyVal.Triangle);
			spEditor.putInt("hwcontrolY2", keyVal.Square);
			spEditor.putInt("hwcontrolStart", keyVal.Start);
			spEditor.putInt("hwcontrolY3", keyVal.L1);
			spEditor.putInt("hwcontrolY4", keyVal.R1);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置NDS4droid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetNds4droidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			spEditor.putInt("Controls.KeyMap.Up", keyVal.UP);
			spEditor.putInt("Controls.KeyMap.Down", keyVal.DOWN);
			spEditor.putInt("Controls.KeyMap.Left", keyVal.LEFT);
			spEditor.putInt("Controls.KeyMap.Right", keyVal.RIGHT);
			spEditor.putInt("Controls.KeyMap.A", keyVal.Circle);
			spEditor.putInt("Controls.KeyMap.B", keyVal.Cross);
			spEditor.putInt("Controls.KeyMap.X", keyVal.Triangle);
			spEditor.putInt("Controls.KeyMap.Y", keyVal.Square);
			spEditor.putInt("Controls.KeyMap.Start", keyVal.Start);
			spEditor.putInt("Controls.KeyMap.Select", keyVal.Select);
			spEditor.putInt("Controls.KeyMap.L", keyVal.L1);
			spEditor.putInt("Controls.KeyMap.R", keyVal.R1);
			// The L2 and R2 slots are reused for this emulator's Touch and Options keys.
			spEditor.putInt("Controls.KeyMap.Touch", keyVal.L2);
			spEditor.putInt("Controls.KeyMap.Options", keyVal.R2);
			// Drawing is only ever switched off here. With ShowVPad true the two Draw keys keep
			// their earlier values, so a pad hidden by an earlier call is not turned back on.
			if(!keyVal.ShowVPad){
				spEditor.putBoolean("Controls.Landscape.Draw", false);
				spEditor.putBoolean("Controls.Portrait.Draw", false);
			}
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置DraStic模拟器参数(中国大陆版)
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetDrasticConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		try{
			// Reads and writes the preference file of package com.dsemu.drasticcn through a
			// package context. If that package is not installed, createPackageContext throws, the
			// outer catch swallows the exception and the method does nothing. The hassetkeymap
			// flag read here lives in that file, separate from the flag the other methods share.
			SharedPreferences sp = context.createPackageContext("com.dsemu.drasticcn", Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences("_DraStic_Pref$_",Context.MODE_PRIVATE);
			boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
			int[] keymap = intent.getIntArrayExtra("keymap");
			//字符串形式
			SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(context);
			// A comma-separated layout stored under "tempKeymapString" in this app's default
			// preferences takes priority over the Intent extra. For example,
			// "19,20,21,22,102,103,99,97,100,96,109,108,104,105,0,0,0" splits into 17 parts and
			// becomes the keymap. With only 16 parts the string is ignored and left stored.
			String tempKeymapString = sp2.getString("tempKeymapString", "");
			if(!tempKeymapString.equals("")){
				String[] keymapParts = tempKeymapString.split(",");
				if(keymapParts.length>=17){
					keymap = new int[keymapParts.length];
					for(int i=0;i<keymapParts.length;i++){
						// A part that is not an integer throws NumberFormatException. The outer
						// catch absorbs it before the string is cleared, so the same value is read
						// again on the next call.
						keymap[i] = Integer.parseInt(keymapParts[i]);
					}
					SharedPreferences.Editor sp2edit = sp2.edit();
					// Clearing the string after a successful parse makes it a one-time hand-off.
					sp2edit.putString("tempKeymapString", "");
					sp2edit.commit();
				}
			}
			if(!hassetkeymap || keymap!=null){
				SharedPreferences.Editor spEditor;
				if(null==keymap || keymap.length<17 ){
					keymap=defaultKeymap;
				}
				
				//存储辅助器
				keyVal=new KeyValueInfo(keymap);
				// Unlike the other methods, this one writes only on first setup. A new keymap from
				// the Intent or from tempKeymapString still replaces keyVal, but once the flag is
				// set the stored mapping is not rewritten.
				if(!hassetkeymap){
					try{
						spEditor = sp.edit();
						spEditor.putString("_KeyMapDevices_0", "gamepad");
						spEditor.putInt("_KeyMapId", 0);
						// Config indices 0-7 take Triangle, Square, Cross, Circle, R1, L1, Start
						// and Select, and 12-15 take up, right, down, left. Indices 8-11 are not
						// written, and L2, R2 and the Ext slots are not used.
						spEditor.putInt("_KeyMapConfigs_0_0", keyVal.Triangle);
						spEditor.putInt("_KeyMapConfigs_0_1", keyVal.Square);
						spEditor.putInt("_KeyMapConfigs_0_2", keyVal.Cross);
						spEditor.putInt("_KeyMapConfigs_0_3", keyVal.Circle);
						spEditor.putInt("_KeyMapConfigs_0_4", keyVal.R1);
						spEditor.putInt("_KeyMapConfigs_0_5", keyVal.L1);
						spEditor.putInt("_KeyMapConfigs_0_6", keyVal.Start);
						spEditor.putInt("_KeyMapConfigs_0_7", keyVal.Select);
						spEditor.putInt("_KeyMapConfigs_0_12", keyVal.UP);
						spEditor.putInt("_KeyMapConfigs_0_13", keyVal.RIGHT);
						spEditor.putInt("_KeyMapConfigs_0_14", keyVal.DOWN);
						spEditor.putInt("_KeyMapConfigs_0_15", keyVal.LEFT);
						spEditor.putBoolean("_First_DeviceInfoShown", true);
						spEditor.putBoolean("_First_ShortcutInfoShown", true);
						spEditor.putBoolean("_DisableDeviceButtons", true);
						spEditor.putBoolean("_ShowMore", true);
						// _DisableMapped is the inverse of ShowVPad, so the default layout (slot
						// 14 = 0) stores true.
						spEditor.putBoolean("_DisableMapped", !keyVal.ShowVPad);
						Log.e(">>>>>>>>>>>>>>>>>>>>ShowVPad:keyVal.ShowVPad", ">>>"+String.valueOf(!keyVal.ShowVPad));
						spEditor.putBoolean("_AutoSave", true);
						spEditor.putBoolean("hassetkeymap", true);
						// The base path is the external storage root plus /Games/NDS, resolved at
						// call time.
						spEditor.putString("_BasePath",Environment.getExternalStorageDirectory().getAbsolutePath()+"/Games/NDS");
						spEditor.commit();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}catch(Exception e){
		}
		
		return false;
	}
	
	/**
	 * 设置FBA模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetAfbaConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}
			
			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			// useswinput follows ShowVPad directly.
			spEditor.putBoolean("useswinput", keyVal.ShowVPad);
			
			// Key codes are stored as strings here, for example UP 19 becomes "19", while the
			// neighbouring methods use putInt.
			spEditor.putString("pad_up", String.valueOf(keyVal.UP));
			spEditor.putString("pad_down", String.valueOf(keyVal.DOWN));
			spEditor.putString("pad_left", String.valueOf(keyVal.LEFT));
			spEditor.putString("pad_right", String.valueOf(keyVal.RIGHT));
			spEditor.putString("pad_coins", String.valueOf(keyVal.Select));
			spEditor.putString("pad_start", String.valueOf(keyVal.Start));
			// L2 is reused as the menu key; R2, Ext1 and Ext2 are not written.
			spEditor.putString("pad_menu", String.valueOf(keyVal.L2));
			spEditor.putString("pad_1", String.valueOf(keyVal.Circle));
			spEditor.putString("pad_2", String.valueOf(keyVal.Cross));
			spEditor.putString("pad_3", String.valueOf(keyVal.Triangle));
			spEditor.putString("pad_4", String.valueOf(keyVal.Square));
			spEditor.putString("pad_5", String.valueOf(keyVal.L1));
			spEditor.putString("pad_6", String.valueOf(keyVal.R1));
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置gbcoid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetGbcoidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			// The gamepad_* names and enableVKeypad are also written by SetGensoidConfig,
			// SetNesoidConfig and SetSnesoidConfig into the same default preferences. Whichever
			// method runs last decides their values.
			spEditor.putBoolean("enableVKeypad", keyVal.ShowVPad);
			spEditor.putInt("gamepad_up", keyVal.UP);
			spEditor.putInt("gamepad_down", keyVal.DOWN);
			spEditor.putInt("gamepad_left", keyVal.LEFT);
			spEditor.putInt("gamepad_right", keyVal.RIGHT);
			spEditor.putInt("gamepad_TL", keyVal.L1);
			spEditor.putInt("gamepad_TR", keyVal.R1);
			// Triangle and Square feed the turbo variants of A and B, and Circle and Cross the
			// plain ones. L2, R2 and the Ext slots are not used.
			spEditor.putInt("gamepad_A_turbo", keyVal.Triangle);
			spEditor.putInt("gamepad_B", keyVal.Cross);
			spEditor.putInt("gamepad_B_turbo", keyVal.Square);
			spEditor.putInt("gamepad_A", keyVal.Circle);
			spEditor.putInt("gamepad_select", keyVal.Select);
			spEditor.putInt("gamepad_start", keyVal.Start);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置genoid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetGensoidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			spEditor.putBoolean("enableVKeypad", keyVal.ShowVPad);
			spEditor.putInt("gamepad_up", keyVal.UP);
			spEditor.putInt("gamepad_down", keyVal.DOWN);
			spEditor.putInt("gamepad_left", keyVal.LEFT);
			spEditor.putInt("gamepad_right", keyVal.RIGHT);
			// Six-button layout: L1, L2 and Triangle go to X, Y and Z; Circle, Cross and Square go
			// to A, B and C; Select drives the mode key. R1, R2 and the Ext slots are not used.
			spEditor.putInt("gamepad_X", keyVal.L1);
			spEditor.putInt("gamepad_Y", keyVal.L2);
			spEditor.putInt("gamepad_Z", keyVal.Triangle);
			spEditor.putInt("gamepad_B", keyVal.Cross);
			spEditor.putInt("gamepad_C", keyVal.Square);
			spEditor.putInt("gamepad_A", keyVal.Circle);
			spEditor.putInt("gamepad_mode", keyVal.Select);
			spEditor.putInt("gamepad_start", keyVal.Start);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置MyBoy模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetMyboyConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			
			// The target is MyBoy/config/keymap/Default.xml under the external storage root,
			// outside this app's own directories. It is overwritten each time the gate passes.
			String gbaConfigFile = Environment.getExternalStorageDirectory()+File.separator+"MyBoy"+File.separator+"config"+File.separator+"keymap"+File.separator+"Default.xml";
			// XML built from keyVal: directions, Select and Start; Circle as a and Cross as b; L1
			// and R1 as tl and tr; Triangle, Square, L2 and R2 as the four turbo keys. Combination
			// and shortcut entries are fixed at 0, and menu is fixed at 4.
			String fileContent = "<?xml version='1.0' encoding='UTF-8' ?>\n" + 
        			"<keys>" +
        			"  <key name=\"left\">"+String.valueOf(keyVal.LEFT)+"</key>\n"+
        			"  <key name=\"right\">"+String.valueOf(keyVal.RIGHT)+"</key>\n"+
        			"  <key name=\"up\">"+String.valueOf(keyVal.UP)+"</key>\n"+
        			"  <key name=\"down\">"+String.valueOf(keyVal.DOWN)+"</key>\n"+
        			"  <key name=\"select\">"+String.valueOf(keyVal.Select)+"</key>\n"+
        			"  <key name=\"start\">"+String.valueOf(keyVal.Start)+"</key>\n"+
        			"  <key name=\"a\">"+String.valueOf(keyVal.Circle)+"</key>\n"+
        			"  <key name=\"b\">"+String.valueOf(keyVal.Cross)+"</key>\n"+
        			"  <key name=\"tl\">"+String.valueOf(keyVal.L1)+"</key>\n"+
        			"  <key name=\"tr\">"+String.valueOf(keyVal.R1)+"</key>\n"+
        			"  <key name=\"turbo_a\">"+String.valueOf(keyVal.Triangle)+"</key>\n"+
        			"  <key name=\"turbo_b\">"+String.valueOf(keyVal.Square)+"</key>\n"+
        			"  <key name=\"turbo_tl\">"+String.valueOf(keyVal.L2)+"</key>\n"+
        			"  <key name=\"turbo_tr\">"+String.valueOf(keyVal.R2)+"</key>\n"
        			+"  <key name=\"up+left\">0</key>\n" +
                    "  <key name=\"up+right\">0</key>\n" +
                    "  <key name=\"down+left\">0</key>\n" +
                    "  <key name=\"down+right\">0</key>\n" +
                    "  <key name=\"a+b\">0</key>\n" +
                    "  <key name=\"tl+tr\">0</key>\n" +
                    "  <key name=\"gs\">0</key>\n" +
                    "  <key name=\"load\">0</key>\n" +
                    "  <key name=\"save\">0</key>\n" +
                    "  <key name=\"ff\">0</key>\n" +
                    "  <key name=\"ss\">0</key>\n" +
                    "  <key name=\"menu\">4</key>\n" +
                    "</keys>";
			// Parent folders are created first. Without them FileOutputStream throws
			// FileNotFoundException, which the IOException catch would absorb.
			File path=new File(new File(gbaConfigFile).getParent());
			if(!path.exists()){
				path.mkdirs();
			}
			FileOutputStream fos=null;
			try {
				fos=new FileOutputStream(gbaConfigFile);
				fos.write(fileContent.getBytes());
				fos.flush();
				fos.close();
				// enableVKeypad and the flag are committed only after the XML is written. A write
				// failure leaves the flag unset, so the next call retries.
				spEditor = sp.edit();
				spEditor.putBoolean("enableVKeypad", keyVal.ShowVPad);
				spEditor.putBoolean("hassetkeymap", true);
				spEditor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false; 
	}
	
	/**
	 * 设置n64oid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetN64oidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			spEditor.putInt("km_dpad_up", keyVal.UP);
			spEditor.putInt("km_dpad_down", keyVal.DOWN);
			spEditor.putInt("km_dpad_left", keyVal.LEFT);
			spEditor.putInt("km_dpad_right", keyVal.RIGHT);
			spEditor.putInt("km_TL", keyVal.L1);
			spEditor.putInt("km_TR", keyVal.R1);
			spEditor.putInt("km_TZ", keyVal.Triangle);
			spEditor.putInt("km_B", keyVal.Cross);
			spEditor.putInt("km_AB", keyVal.Square);
			spEditor.putInt("km_A", keyVal.Circle);
			spEditor.putInt("km_start", keyVal.Start);
			spEditor.putInt("km_c_up", keyVal.L2);
			spEditor.putInt("km_c_down", keyVal.R2);
			// The only method in this class that reads Ext1 and Ext2 (slots 15 and 16), for C-left
			// and C-right; C-up and C-down take L2 and R2. Under the SHIELD default, C-left
			// becomes 107 and C-right stays 0.
			spEditor.putInt("km_c_left", keyVal.Ext1);
			spEditor.putInt("km_c_right", keyVal.Ext2);
			spEditor.putBoolean("enableVKeypad", keyVal.ShowVPad);
			spEditor.putBoolean("enableController_1", true);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置neSoid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetNesoidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			// Same key names and slot assignment as SetGbcoidConfig.
			spEditor.putBoolean("enableVKeypad", keyVal.ShowVPad);
			spEditor.putInt("gamepad_up", keyVal.UP);
			spEditor.putInt("gamepad_down", keyVal.DOWN);
			spEditor.putInt("gamepad_left", keyVal.LEFT);
			spEditor.putInt("gamepad_right", keyVal.RIGHT);
			spEditor.putInt("gamepad_TL", keyVal.L1);
			spEditor.putInt("gamepad_TR", keyVal.R1);
			spEditor.putInt("gamepad_A_turbo", keyVal.Triangle);
			spEditor.putInt("gamepad_B", keyVal.Cross);
			spEditor.putInt("gamepad_B_turbo", keyVal.Square);
			spEditor.putInt("gamepad_A", keyVal.Circle);
			spEditor.putInt("gamepad_select", keyVal.Select);
			spEditor.putInt("gamepad_start", keyVal.Start);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置snesoid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetSnesoidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			spEditor.putBoolean("enableVKeypad", keyVal.ShowVPad);
			// Besides the keys, useCCore is always set to true. Triangle and Square go to X and Y
			// here rather than to turbo keys.
			spEditor.putBoolean("useCCore", true);
			spEditor.putInt("gamepad_up", keyVal.UP);
			spEditor.putInt("gamepad_down", keyVal.DOWN);
			spEditor.putInt("gamepad_left", keyVal.LEFT);
			spEditor.putInt("gamepad_right", keyVal.RIGHT);
			spEditor.putInt("gamepad_TL", keyVal.L1);
			spEditor.putInt("gamepad_TR", keyVal.R1);
			spEditor.putInt("gamepad_X", keyVal.Triangle);
			spEditor.putInt("gamepad_B", keyVal.Cross);
			spEditor.putInt("gamepad_Y", keyVal.Square);
			spEditor.putInt("gamepad_A", keyVal.Circle);
			spEditor.putInt("gamepad_select", keyVal.Select);
			spEditor.putInt("gamepad_start", keyVal.Start);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置mame4droid模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetMame4droidConfig(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}

			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			spEditor = sp.edit();
			// Colon-separated list in fixed order: UP, DOWN, LEFT, RIGHT, Cross, Triangle, Circle,
			// Square, L1, R1, Select, Start, L2, R2, then a run of -1 entries and a trailing
			// colon. With the default layout it starts
			// "19:20:21:22:97:99:96:100:102:103:109:108:104:105:-1:".
			String keymapstr = keyVal.UP+":"+keyVal.DOWN+":"+keyVal.LEFT
			+":"+keyVal.RIGHT+":"+keyVal.Cross
			+":"+keyVal.Triangle+":"+keyVal.Circle
			+":"+keyVal.Square+":"+keyVal.L1
			+":"+keyVal.R1+":"+keyVal.Select
			+":"+keyVal.Start+":"+keyVal.L2
			+":"+keyVal.R2+":-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:-1:";
			// The remaining entries are fixed values; only the portrait and landscape
			// touch-controller switches follow ShowVPad.
			spEditor.putString("PREF_ANALOG_DZ", "2");
			spEditor.putBoolean("PREF_PORTRAIT_TOUCH_CONTROLLER", keyVal.ShowVPad);
			spEditor.putBoolean("PREF_LANDSCAPE_TOUCH_CONTROLLER", keyVal.ShowVPad);
			spEditor.putBoolean("PREF_GLOBAL_SOUND_THREADED", true);
			spEditor.putBoolean("PREF_PORTRAIT_BITMAP_FILTERING", true);
			spEditor.putBoolean("PREF_LANDSCAPE_BITMAP_FILTERING", true);
			spEditor.putBoolean("PREF_GLOBAL_IDLE_WAIT", true);
			spEditor.putString("PREF_TILT_DZ", "3");
			spEditor.putString("PREF_DEFINED_KEYS", keymapstr);
			spEditor.putString("PREF_PORTRAIT_FILTER_2", "1");
			spEditor.putString("PREF_CONTROLLER_TYPE", "2");
			spEditor.putString("PREF_INPUT_EXTERNAL", "1");
			spEditor.putString("PREF_LANDSCAPE_FILTER_2", "1");
			spEditor.putString("PREF_GLOBAL_VIDEO_RENDER_MODE", "2");
			spEditor.putBoolean("PREF_ANIMATED_INPUT", true);
			spEditor.putString("PREF_PORTRAIT_SCALING_MODE_2", "5");
			spEditor.putBoolean("PREF_TOUCH_DZ", true);
			spEditor.putBoolean("PREF_GLOBAL_ASMCORES", true);
			spEditor.putString("PREF_LANDSCAPE_SCALING_MODE_2", "5");
			spEditor.putBoolean("PREF_VIBRATE", false);
			spEditor.putBoolean("PREF_GLOBAL_SHOW_INFOWARNINGS", false);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * 设置mupen64plus模拟器参数
	 * @param context 上下文对象
	 * 在你的游戏Activity的 protected void onCreate(Bundle savedInstanceState) 方法中调用，可以自动设置游戏按键
	 * */
	public static final boolean SetMupen64Config(Context context){
		checkModel();
		Intent intent = ((Activity) context).getIntent();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hassetkeymap = sp.getBoolean("hassetkeymap", false);
		int[] keymap = intent.getIntArrayExtra("keymap");
		
		boolean jxdS31 = false;
		if(!hassetkeymap || keymap!=null){
			SharedPreferences.Editor spEditor;
			if(null==keymap || keymap.length<17 ){
				keymap=defaultKeymap;
			}
			
			//存储辅助器
			keyVal=new KeyValueInfo(keymap);
			// Builds "index:key," pairs: indices 0-13 take the layout, 14 and 15 are absent, and
			// 16-19 are fixed to -1 through -4. The default layout gives
			// "0:22,1:21,2:20,3:19,4:108,5:102,6:97,7:96,8:105,9:99,10:100,11:104,12:103,13:109,16:-1,17:-2,18:-3,19:-4,".
			String mapString = "0:"+keyVal.RIGHT+",1:"+keyVal.LEFT+",2:"+keyVal.DOWN+",3:"+keyVal.UP+",4:"+keyVal.Start+",5:"+keyVal.L1+",6:"+keyVal.Cross+",7:"+keyVal.Circle+",8:"+keyVal.R2+",9:"+keyVal.Triangle+",10:"+keyVal.Square+",11:"+keyVal.L2+",12:"+keyVal.R1+",13:"+keyVal.Select+",16:-1,17:-2,18:-3,19:-4,";
			if(jxdS31){
				//jxdS31
				mapString = "19:-4,18:-3,17:-2,16:-1,19:19,18:20,17:21,16:22,7:96,6:97,9:99,10:100,5:102,12:103,11:104,8:105,4:108,13:109,";
			}
			spEditor = sp.edit();
			// touchscreenEnabled follows ShowVPad, and the pair string goes under inputMapString1
			// in the same commit as the flag.
			spEditor.putBoolean("touchscreenEnabled", keyVal.ShowVPad);
			spEditor.putString("inputMapString1", mapString);
			spEditor.putBoolean("hassetkeymap", true);
			spEditor.commit();
		}
		return false;
	}
	
	/**
	 * Unpacked form of a 17-slot keymap, with one public field per slot. Only ints and a boolean
	 * are copied, so the source array can change later without affecting it.
	 */
	public static final class KeyValueInfo{
		public int UP = 0;
		public int DOWN = 0;
		public int LEFT = 0;
		public int RIGHT = 0;
		
		public int L1 = 0;
		public int R1 = 0;
		public int Triangle = 0;
		public int Cross = 0;
		public int Square = 0;
		public int Circle = 0;
		
		public int Select = 0;
		public int Start = 0;
		public boolean ShowVPad = true;
		public int L2 = 0;
		public int R2 = 0;
		public int Ext1 = 0;
		public int Ext2 = 0;
		
		/**
		 * Assigns every field from slots 0-16, so the initializers above never survive
		 * construction. An array shorter than 17 throws ArrayIndexOutOfBoundsException, which
		 * every caller here avoids by substituting defaultKeymap.
		 */
		public KeyValueInfo(int[] keymap){
			UP = keymap[0];
			DOWN = keymap[1];
			LEFT = keymap[2];
			RIGHT = keymap[3];
			
			L1 = keymap[4];
			R1 = keymap[5];
			Triangle = keymap[6];
			Cross = keymap[7];
			Square = keymap[8];
			Circle = keymap[9];
			
			Select = keymap[10];
			Start = keymap[11];
			L2 = keymap[12];
			R2 = keymap[13];
			// Any non-zero value turns the virtual pad on, negatives included; only 0 turns it
			// off.
			ShowVPad = keymap[14] != 0;
			
			// Ext1 and Ext2 are read only by SetN64oidConfig.
			Ext1 = keymap[15];
			Ext2 = keymap[16];
		}
	}
}
