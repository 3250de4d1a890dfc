/*
 * Tracks two kinds of removable storage for every screen built on it: a USB OTG drive reached
 * through a granted document tree, and accessory-mode storage reached through NS108XFSManager. It
 * also runs the automatic backup chain onto whichever of the two is attached. USB attach and
 * detach broadcasts pass through checkUSBAction into goOTGAuth, which either verifies a stored
 * tree grant with checkIsAvailableOtg or asks for a new grant that onActivityResult persists. A
 * confirmed target leads to syncAutoBackupFlag, which counts the enabled categories, and then to
 * checkAutoBackup, which backs up one category per call and re-enters itself from each finish
 * callback. Connection and backup state live in companion fields, so every activity of this kind
 * shares them and they outlive any single instance; onCreate must run first, and subclasses call
 * startListenerUsbEvent to receive broadcasts.
 */
package com.ixratra.photofast.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.qualerex.ns108xalib.Model.CardStatus
import com.qualerex.ns108xalib.NS108XAccDevice
import com.qualerex.ns108xalib.NS108XFSManager
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.LaunchActivity
import com.ixratra.photofast.MainActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.data.AOAStatusData
import com.ixratra.photofast.data.AutoBackupData
import com.ixratra.photofast.data.FileSpaceData
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication
import com.ixratra.photofast.file.NSFileSystem.NSFileSystemUtility
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.lock_page.LockPassSettingActivity
import com.ixratra.photofast.sdcard.SDCardHelper
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.OTGUtility
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.utility.SerialNumUtility
import com.ixratra.photofast.utility.Utility
import com.ixratra.photofast.view.TextLoadingDialog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale

open class BaseActivity : AppCompatActivity() {
    /**
     * Created in onCreate. It receives the serial of the attached device on attach or accessory
     * discovery and releases it on detach or accessory close.
     */
    lateinit var serialNumUtility : SerialNumUtility
    /**
     * Built in onCreate; getOtgRootDocumentFile goes through it, so that call throws before
     * onCreate has run.
     */
    var otgUtility: OTGUtility? = null

    /**
     * Both grant paths in showGetOTGPermissionAlert use this request code, and onActivityResult
     * ignores every other code.
     */
    var requestCodeGetUriTree = 400
    var requestCodeGetSDCardUriTree = 401
    /**
     * Assigned only in setUSBReceiver, so it stays null until startListenerUsbEvent runs.
     */
    var manager: UsbManager? = null
    var mPermissionIntent: PendingIntent? = null

    /**
     * Created in onCreate. Most readers apply !! to its answers, so they throw if called before
     * onCreate.
     */
    var prefHelper : PrefHelper? = null

    /**
     * Set once in onCreate to the creation time, built from a Calendar in the English locale:
     * four-digit year, month and day separated by slashes, then 24-hour hours, minutes and
     * seconds.
     */
    var currentTimeStamp = ""

    lateinit var rootDocumentFile: DocumentPFFile

    /**
     * Shared progress dialog created in onCreate; checkIsAvailableOtg and the API 24 to 28 branch
     * of showGetOTGPermissionAlert show and dismiss it.
     */
    lateinit var authProgressDialog: TextLoadingDialog

    /**
     * Non-null only when the application object is a CustomizeApplication; that object supplies
     * fsManager.
     */
    var myApplication: CustomizeApplication? = null

    /**
     * Absolute path of the external folder from BaseFileActivity, fixed in onCreate and wrapped by
     * getDeviceRootDocumentFile.
     */
    var deviceFilePath = ""

    /**
     * Shared file-system manager for accessory-mode storage, used by isAoAAttached, the AOA folder
     * helpers and the reconnect loop; isAoAAttached treats null as not attached.
     */
    var fsManager: NS108XFSManager? = null

    /**
     * Set to Build.MODEL in onCreate and used as the folder under Backup, so each phone model
     * writes into its own Backup/<model> tree on the drive.
     */
    private var subRootFolder = ""

    private var nsDevice: NS108XAccDevice? = null

    private fun checkAOAAndShowAuth(){

    }
    /**
     * Forwards both attach and detach broadcasts to checkUSBAction; it is registered in
     * setUSBReceiver and unregistered in onDestroy.
     */
    private val mUsbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkUSBAction(intent);
        }
    }

    /**
     * Invoked on attach, detach, accessory discovery and accessory close. Through
     * checkAndOpenAccessory it can also run on the reconnect thread started by
     * fsFileSystemReceiver, so it may be called off the main thread.
     */
    var onDeviceChange: (() -> Unit)? = null

    /**
     * Records this activity as currentFileActivity when it is a FileExploreActivity, so the detach
     * and accessory-close handlers can finish it. Products without the lock feature reopen the
     * accessory on every resume. The keep-screen-on flag is set or cleared from the awake-mode
     * preference each time, so a changed setting applies on the next resume.
     */
    override fun onResume() {
        super.onResume()
        Log.d("cacacaaaa", "onResume")
        (this as? FileExploreActivity)?.let { currentFileActivity = it }
        if (!isCanLockProd) {
            checkAndOpenAccessory()
        }
        // The !! on prefHelper relies on onCreate having run, which the activity lifecycle ensures
        // before onResume.
        if (prefHelper!!.isAwakeMode()){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Holds a single callback; a second call replaces the first.
     */
    fun setOnDeviceStatusChange(callback: () -> Unit) {
        onDeviceChange = callback
    }


    /**
     * Opens the accessory whenever the accessory scan finds a match, then diverts to the unlock
     * screen, for lock-capable products only. It returns true only when the SD_CARD slot reports
     * EXIST_LOCKED, a password is set and this activity is not LockPassSettingActivity itself. In
     * that case it sends a prompt notification, starts the unlock screen with CLEAR_TOP and
     * finishes this activity unless it is SimpleModeActivity or MainActivity. Every other path
     * returns false.
     */
    fun checkAndOpenAccessory(): Boolean {
        if (isPhotofastAOAMount()) {
            fsManager?.openAccessory()
            // Without the lock feature the accessory is only opened, and no card status is read.
            if (!isCanLockProd) {
                return false
            }
            if (fsManager?.checkCardStatus(NSFileSystemUtility.SD_CARD) === CardStatus.EXIST_LOCKED && isAoAPasswordSet() &&
                LockPassSettingActivity::class.java.simpleName != javaClass.simpleName) {
                // isCanChangeSDCard selects which of the two password prompt strings the
                // notification carries.
                sendPush(if (isCanChangeSDCard) getString(R.string.st_input_microsd_password) else getString(R.string.st_input_photocube_password))
                val intent = Intent()
                intent.putExtra(LockPassSettingActivity.keyAction, LockPassSettingActivity.actionUnlockApp)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.setClass(this, LockPassSettingActivity::class.java)
                startActivity(intent)
                if (!isSimpleModeActivity() && !isMainActivity()) {
                finish()
            }
                return true
            }
        }

        return false
    }

    /**
     * Reports whether the active network offers cellular, Wi-Fi or Ethernet transport. Below API
     * 23 it answers true without checking. A null capability set, as when there is no active
     * network, gives false, and so does an active network with only some other transport.
     */
    fun isNetworkAvailable(): Boolean {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true
        }
        val connectivityManager : ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities : NetworkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false;
        when{
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                Log.i("Internet","NetworkCapabilities.TRANSPORT_CELLULAR")
                return true
            }
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                Log.i("Internet","NetworkCapabilities.TRANSPORT_WIFI")
                return true
            }
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                Log.i("Internet","NetworkCapabilities.TRANSPORT_ETHERNET")
                return true
            }
        }
        return false
    }

    /**
     * Besides answering, this has side effects. On the first matching accessory it loads that
     * accessory's serial into serialNumUtility and fires onDeviceChange. If the USB service throws
     * IllegalStateException or SecurityException, the answer is "not mounted".
     */
    fun isPhotofastAOAMount(): Boolean {
        try {
            val manager = getSystemService (Context.USB_SERVICE) as UsbManager
            // UsbManager returns null rather than an empty list when no accessory is attached.
            if (manager.accessoryList == null) {
                return false
            }
            for (it in manager.accessoryList) {
                if (isPhotofastAOA(it)){
                    // A null serial reaches init as the text "null", because toString is applied
                    // to the nullable value.
                    serialNumUtility.init(it?.serial.toString())
                    onDeviceChange?.invoke()
                    return true
                }
            }
        } catch (ignored: IllegalStateException) {
        } catch (ignored: SecurityException) {
        }
        return false
    }

    /**
     * Matches an exact manufacturer string, case included; a null accessory or a null manufacturer
     * gives false.
     */
    fun isPhotofastAOA (it: UsbAccessory?): Boolean{
        return it?.manufacturer == "PhotoFast CO. LTD."
    }

    /**
     * Marks the close as user-initiated before closing. For that one close, fsFileSystemReceiver
     * then skips its reconnect loop and clears the flag.
     */
    fun closeAOAByUser() {
        LockPassSettingActivity.isAOACloseByUser = true
        fsManager?.closeAccessory()
    }

    /**
     * Sets up shared state in a fixed order. The serial holder comes first, then the file-system
     * manager and its init, so isAoAAttached is meaningful, then the dialog, helpers and the
     * per-model folder name. USB broadcasts are not registered here; that waits for
     * startListenerUsbEvent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        deviceFilePath = BaseFileActivity.getExternalFolder(this).absolutePath
        serialNumUtility = SerialNumUtility(this)

        // fsManager comes only from a CustomizeApplication. With any other application class it
        // stays null, and the !! in isNSFSValid throws.
        if (application is CustomizeApplication) {
            myApplication = application as CustomizeApplication
            myApplication?.init()
            fsManager = myApplication?.fsManager
        }
        val isNSFSValid = fsManager?.isCurrentFsValid!!
        // The file system is initialised with LUN_NUM only when the current one is not already
        // valid, so a second activity does not reinitialise the shared manager.
        if (!isNSFSValid) {
            fsManager?.fsInit(NSFileSystemUtility.LUN_NUM)
        }

        authProgressDialog = TextLoadingDialog(this)
        subRootFolder = Build.MODEL
        prefHelper = PrefHelper(this)
        otgUtility = OTGUtility(this)
        checkAOAAndShowAuth()
        // rootDocumentFile is assigned only when an OTG tree is already attached and granted.
        // Otherwise it stays uninitialised until checkIsAvailableOtg or checkAutoBackup sets it,
        // and reading it earlier throws.
        if (isOtgAttached() && isOtgPermissionGranted()) {
            rootDocumentFile = DocumentPFFile(getOtgRootDocumentFile())
        }

        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = System.currentTimeMillis()
        currentTimeStamp = DateFormat.format("yyyy/MM/dd HH:mm:ss", cal).toString()
    }

    /**
     * Subclasses call this to receive USB events. It registers the attach/detach receiver, then
     * runs the activity's own launch intent through checkUSBAction, so an activity started by an
     * attach broadcast handles that attach. Finally it listens for the accessory-closed broadcast.
     */
    fun startListenerUsbEvent() {
        setUSBReceiver()
        val intent = intent
        checkUSBAction(intent)
        val filter = IntentFilter("com.qualerex.accessory.action.ACCESSORY_CLOSED")
        registerReceiver(fsFileSystemReceiver, filter)
    }

    /**
     * The !! makes this throw before onCreate has built otgUtility, or whenever getRootDocFile
     * returns null.
     */
    fun getOtgRootDocumentFile(): DocumentFile {
        return otgUtility?.getRootDocFile()!!
    }

    /**
     * Wraps deviceFilePath in a new DevicePFFile on every call.
     */
    fun getDeviceRootDocumentFile(): DevicePFFile {
        return DevicePFFile(File(deviceFilePath))
    }

    /**
     * Throws if called before onCreate has created prefHelper.
     */
    fun isSimpleMode(): Boolean {
        return prefHelper?.isLaunchInSimpleMode()!!
    }

    /**
     * From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is passed there
     * and 0 below. The filter also includes a custom "permission" action, but checkUSBAction acts
     * only on attach and detach.
     */
    private fun setUSBReceiver(){
        manager = getSystemService(Context.USB_SERVICE) as UsbManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionIntent = PendingIntent.getBroadcast(this, 0,
                Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"), PendingIntent.FLAG_IMMUTABLE)
        } else {
            mPermissionIntent = PendingIntent.getBroadcast(this, 0,
                Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"), 0)
        }
        val filter = IntentFilter()
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        filter.addAction("permission")
        registerReceiver(mUsbReceiver, filter)


    }

    /**
     * A receiver that was never registered, because startListenerUsbEvent was not called, makes
     * unregisterReceiver throw IllegalArgumentException. Each receiver is guarded separately, so
     * one failure does not skip the other.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(mUsbReceiver)
        } catch (e: IllegalArgumentException) {
        }

        try {
            unregisterReceiver(fsFileSystemReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * True when any USB device is attached in host mode, whatever its vendor; the vendor check
     * used on attach is not applied.
     */
    fun isUSBMounted(): Boolean {
        val usbManager = applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
        return usbManager.deviceList.size > 0
    }

    /**
     * Accessory-mode storage counts as attached only while fsManager exists and reports a valid
     * current file system.
     */
    fun isAoAAttached(): Boolean {
        return fsManager?.isCurrentFsValid == true
    }

    /**
     * Zip operations are allowed only while no accessory-mode storage is attached.
     */
    fun isCanZipOperation(): Boolean {
        return !isAoAAttached()
    }


    /**
     * Products without the lock feature never report a password. Otherwise any card status other
     * than CLEARED, EXIST_LOCKED included, counts as a password being set.
     */
    fun isAoAPasswordSet(): Boolean {
        return if (!isCanLockProd) {
            false
        } else fsManager != null && fsManager?.checkCardStatus(NSFileSystemUtility.SD_CARD) !== CardStatus.CLEARED
    }

    /**
     * Returns a new NSPFile over fsManager on every call, so callers never share a root handle.
     */
    fun getRootNSFile(): NSPFile {
        return NSPFile(fsManager, null, null)
    }

    /**
     * Reads the grant through a fresh OTGUtility rather than the otgUtility field.
     */
    fun isOtgPermissionGranted(): Boolean {
        val otgUtility = OTGUtility(this)
        return otgUtility.isUriTreeGrant()
    }

    /**
     * Posts to the UI thread, so backup callbacks can call it from any thread.
     */
    fun showAlert(stringId: Int) {
        this.runOnUiThread(Runnable {
            val utility = Utility(this)
            utility.showConfirmAlert(getString(stringId))
        })
    }
    /**
     * Both grant paths feed requestCodeGetUriTree. On API 24 to 28 it shows the authenticating
     * dialog, waits five seconds and reads a disk UUID from FileUtil. An empty UUID offers a
     * retry; otherwise each removable volume whose UUID matches gets a whole-volume access request
     * through createAccessIntent. Other versions ask for confirmation and then open the system
     * folder picker. Either result arrives in onActivityResult.
     */
    fun showGetOTGPermissionAlert() {
        if (Build.VERSION.SDK_INT in 24 .. 28) {
            authProgressDialog.setText(getString(R.string.st_authenticating))
            authProgressDialog.show()
            // Handler() binds to the calling thread's looper, so this method must be called from a
            // thread that has one, normally the main thread.
            Handler().postDelayed({
                authProgressDialog.dismiss()
                val uuid1 = FileUtil(this).getDiskInfo(true)
                if (uuid1.isEmpty()){
                    showRetryAuth()
                }else{
                    val volumes = (getSystemService (Context.STORAGE_SERVICE) as StorageManager).storageVolumes
                    for (volume in volumes) {
                        if (!volume.isRemovable) {
                            continue
                        }
                        val uuid2 = FileUtil(this).getDiskInfo(true)
                        if (uuid2 == volume.uuid) {
                            startActivityForResult(volume.createAccessIntent(null), requestCodeGetUriTree)
                        }
                    }
                }
                           },5000)
        } else {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setMessage(getString(R.string.st_select_usb_path))
            alertDialog.setNegativeButton(android.R.string.no, null)
            alertDialog.setPositiveButton(android.R.string.yes) { arg0, arg1 ->
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                startActivityForResult(intent, requestCodeGetUriTree)
            }
            alertDialog.show()
        }
    }

    /**
     * Shown when checkAutoBackup finds the target full, which also ends the backup chain.
     */
    fun showSpaceFullAlert() {
        val utility = Utility(this)
        utility.showConfirmAlert(getString(R.string.st_task_exceed_free_memory))
    }

    /**
     * Handles the two USB broadcasts. An attach continues only if it carries a device with one of
     * the two accepted vendor IDs. It then records the serial and notifies the listener, and only
     * the entry activity for the current launch mode goes on to goOTGAuth. A detach, from any
     * device, clears the mount and backup flags and cached space data, releases the serial and
     * closes the open file screen. Two seconds later it drops the stored root tree unless storage
     * has been marked mounted again.
     */
    private fun checkUSBAction(intent: Intent){
        //USB Device Attached
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
            // A fresh attach restarts the 30-attempt write check in checkIsAvailableOtg.
            canOTGWriteCnt = 0
            Log.d("cacaca", "ACTION_USB_DEVICE_ATTACHED:$intent")
            // Without EXTRA_DEVICE there is no device to check, so the attach is dropped after the
            // counter reset above.
            if (!intent.hasExtra(UsbManager.EXTRA_DEVICE)) {
                return
            }
            val device: UsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)!!
            Log.d("cacacaaaa", "----------------------------------------")
            if (isNotPhotofastOTGDevice(device)) return
            try {
                // From API 29, reading a device serial number without USB permission throws
                // SecurityException. The exception is swallowed, which leaves the serial holder
                // unchanged while the listener is still notified.
                serialNumUtility.init(device.serialNumber!!)
            } catch (ignore: SecurityException) {

            }
            onDeviceChange?.invoke()
            // Only SimpleModeActivity in simple launch mode, or MainActivity otherwise, goes on;
            // every other activity finishes, so authorisation runs on the entry screen.
            if(prefHelper?.isLaunchInSimpleMode()!!){
                if (!isSimpleModeActivity()){
                    finish()
                    return
                }
            }else{
                if (!isMainActivity())  {
                    finish()
                    return}

            }

            goOTGAuth()

        }
        //USB Device Detached
        if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
            Log.d("cacaca", "ACTION_USB_DEVICE_DETACHEDACTION_USB_DEVICE_DETACHEDACTION_USB_DEVICE_DETACHED:")
            // These companion flags are shared by all activities, so one detach resets them
            // everywhere.
            isOTGMounted = false
            isAutoDialogShowed = false
            autoBackupData.isStartBackup = false
            autoBackupData.isFromErasePwd = false
            isPhotofastDeviceMount = false
            // The cached OTG space data is replaced by an empty FileSpaceData and the free-space
            // cache is set to -1, so figures from the removed drive are not reused.
            BaseFileActivity.lastOTGFileSpace = FileSpaceData()
            BaseFileActivity.lastOTGFreeSpace = -1
            serialNumUtility.release()
            onDeviceChange?.invoke()
            if(ArchLifecycleApp.isAppInBackground()){
                sendPush(getString(R.string.st_bb_disconnected_oem))
            }
            currentFileActivity?.finish()
            // The two-second delay lets a quick re-attach set isOTGMounted again before the root
            // tree is cleared; if that has happened, the tree is kept.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isOtgAttached()){
                    otgUtility?.setRootUriTree(null)
                }
            },2000)
            Log.d("cacaca", "ACTION_USB_DEVICE_DETACHED")
        }
    }

    /**
     * Both read and write contact permissions are required; checkAutoBackup opens app settings
     * when this is false and contacts are enabled.
     */
    fun isContactGranted(): Boolean{
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Both read and write calendar permissions are required; checkAutoBackup opens app settings
     * when this is false and calendars are enabled.
     */
    fun isCalendarGranted(): Boolean{
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * checkAutoBackup checks this first, so without both storage permissions every backup step
     * stops at the settings screen.
     */
    fun isReadWriteFileGranted(): Boolean{
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Opens this app's page in system settings, the only recovery checkAutoBackup offers when a
     * permission is missing.
     */
    fun goPermissionSetting(){
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.setData(uri)
        startActivity(intent)
    }
    /**
     * Marks the drive mounted, then takes one of two paths. With a stored keepable tree, it
     * verifies the grant through checkIsAvailableOtg, once per attach, because isAutoDialogShowed
     * stays true until detach. With no stored tree and no current grant, it asks for one, but only
     * on MainActivity or SimpleModeActivity. With no stored tree but a current grant, nothing more
     * happens.
     */
    fun goOTGAuth() {
        isOTGMounted = true
        isPhotofastDeviceMount = true
        if (ArchLifecycleApp.isAppInBackground()) {
            sendPush(getString(R.string.st_bb_connected_oem))
        }
        Log.d("cacaca", "hasKeepableUriRecord():" + hasKeepableUriRecord())
        Log.d("cacaca", "isOtgPermissionGranted():" + isOtgPermissionGranted())
        if (hasKeepableUriRecord()) {
            if (!isAutoDialogShowed) {
                checkIsAvailableOtg()
                isAutoDialogShowed = true
            }
        } else if (!isOtgPermissionGranted() && (isMainActivity() || isSimpleModeActivity())) {
                showGetOTGPermissionAlert()
        }
    }
    /**
     * Returns true, meaning ignore the device, for any vendor ID other than the two accepted
     * values.
     */
    fun isNotPhotofastOTGDevice(device:UsbDevice): Boolean{
        return device.vendorId != 10949 && device.vendorId != 12514
    }

    /**
     * Compares simple class names, so a subclass of SimpleModeActivity with a different name does
     * not match.
     */
    fun isSimpleModeActivity(): Boolean{
        return this.javaClass.simpleName == SimpleModeActivity::class.java.simpleName
    }

    fun isLaunchActivity(): Boolean{
        return this.javaClass.simpleName == LaunchActivity::class.java.simpleName
    }

    fun isMainActivity(): Boolean{
        return this.javaClass.simpleName == MainActivity::class.java.simpleName
    }

    /**
     * Posts a notification titled with the app name from the UI thread, so background callbacks
     * and the reconnect thread can call it.
     */
    fun sendPush(string : String){
        this.runOnUiThread(Runnable {
            PushHelper().notification(getString(R.string.app_name), string, this)

        })
    }
    /**
     * Formats totalCnt into the completed-summary string under the completed title. It is sent at
     * the end of a background run that included photos.
     */
    fun sendPhotoBackupSummary(totalCnt : Int){
        this.runOnUiThread(Runnable {
            PushHelper().notification(getString(R.string.st_contact_backup_completed), String.format(getString(R.string.st_bb_completed_summary),totalCnt), this)
        })
    }

    /**
     * Companion fields are process-wide: every activity built on this class shares them, and they
     * keep their values after an activity finishes.
     */
    companion object {
        const val kittySerNum = "000000002509"
        var isCanChangeSDCard = false
        var isKittyDevice = false

        /**
         * Set in onResume by the file explorer screen; the detach and accessory-close handlers
         * finish it.
         */
        var currentFileActivity: FileExploreActivity? = null

        /**
         * True once goOTGAuth has started a grant check for the current attach; cleared on detach.
         */
        var isAutoDialogShowed = false

        /**
         * Holds the running backup chain. syncAutoBackupFlag fills it, checkAutoBackup consumes it
         * and accessory close replaces it with a fresh object.
         */
        var autoBackupData = AutoBackupData()
        var aoaStatusData = AOAStatusData()
        /**
         * Set in goOTGAuth and cleared on detach.
         */
        var isPhotofastDeviceMount = false
        /**
         * When false, the lock flow is skipped: isAoAPasswordSet answers false and
         * checkAndOpenAccessory only opens the accessory.
         */
        var isCanLockProd = false

        var intCanShowMode = SerialNumUtility.showModeBoth

        /**
         * Number of writable-tree checks made since the last reset. checkIsAvailableOtg stops
         * retrying at 30.
         */
        var canOTGWriteCnt = 0

        /**
         * Written on attach, detach and a successful tree check, and read through isOtgAttached.
         */
        private var isOTGMounted = false

        fun isOtgAttached(): Boolean{
            return isOTGMounted
        }

        /**
         * Lets goCheckAuth run again and gives checkIsAvailableOtg a full set of attempts.
         */
        fun resetAuthCounter() {
            isAPPOpenOTGVerify = false
            canOTGWriteCnt = 0
        }

        @JvmStatic
        var isAPPOpenOTGVerify = false
    }

    /**
     * Checks the stored keepable trees for a writable one, once a second, up to 30 checks counted
     * in canOTGWriteCnt. Each writable tree marks the drive mounted and becomes the current tree,
     * so with several writable trees the last in the list wins. On success it rebuilds
     * rootDocumentFile. Unless a backup has already started for this attach, it also reloads the
     * backup flags and runs checkAutoBackup; in the background that happens only when background
     * backup is enabled.
     */
    fun checkIsAvailableOtg() {
        canOTGWriteCnt += 1
        authProgressDialog.setText(getString(R.string.st_authenticating))
        // Showing a dialog on a finishing activity can fail, so the show is skipped while the
        // checks still continue.
        if (!isFinishing) {
            authProgressDialog.show()
        }
        var isOTGAvailable = false
        prefHelper?.getKeepableUriTree()?.forEach {
            val documentFile = DocumentFile.fromTreeUri(this, Uri.parse(it))
            if (documentFile != null && documentFile.canWrite()) {
                isOTGMounted = true
                prefHelper?.setUriTree(it)
                isOTGAvailable = true
            }
        }
        // Worked count: a fresh attach resets the counter to 0, calls 1 to 29 each reschedule one
        // second later and the 30th call falls through. A failing drive therefore gets about 29
        // seconds.
        if (!isOTGAvailable && canOTGWriteCnt < 30) {
            Handler().postDelayed({ checkIsAvailableOtg() }, 1000)
            return
        }
        authProgressDialog.dismiss()
        Log.d("cacaca", "isOTGAviliable222:$isOTGAvailable")
        // If the drive is still marked mounted, the user is asked for a new grant; otherwise only
        // a retry is offered.
        if (!isOTGAvailable) {
            if (isOtgAttached()) {
                showGetOTGPermissionAlert()
            } else  {
                showRetryAuth()
            }
        } else {
            //Authorize SUCCESS
            Log.d("cacaca", "here:$isOTGAvailable")
            rootDocumentFile = DocumentPFFile(getOtgRootDocumentFile())
            Log.d("cacacass", "autoBackupData.isFromErasePwd:" + autoBackupData + ".isFromErasePwd")
            if (!autoBackupData.isStartBackup ) {
                syncAutoBackupFlag()
                if (ArchLifecycleApp.isAppInBackground()) {
                    if(prefHelper?.isBackgroundBackup()!!){
                        checkAutoBackup()
                    }
                } else checkAutoBackup()
            }
            // Set even when no run was started, so later successful checks during this attach do
            // not start another one.
            autoBackupData.isStartBackup = true
        }
    }

    /**
     * Retry resets the counter, giving the new attempt the full 30 checks.
     */
    private fun showRetryAuth() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)

        alertDialog.setMessage("Authentication failed.")
        alertDialog.setNegativeButton("Cancel", null)
        alertDialog.setPositiveButton("Retry") { arg0, arg1 ->
            canOTGWriteCnt = 0
            checkIsAvailableOtg()
        }
        alertDialog.show()
    }

    /**
     * Null and empty lists both count as having no record.
     */
    private fun hasKeepableUriRecord(): Boolean {
        if (prefHelper?.getKeepableUriTree() == null) {
            return false
        }
        return prefHelper?.getKeepableUriTree()?.size!! > 0
    }

    /**
     * Runs one step of the backup chain per call. After the permission checks and the end-of-run
     * notice, it picks the first enabled category in the order contact, calendar, photo, audio,
     * document, Facebook, SD card. It clears that category's flag and starts it with a callback
     * that adds one to currentBackupCount and calls this method again. Example: contact and photo
     * enabled gives total 2. Call one starts contacts, call two starts photos, and call three sees
     * 2 of 2, sends the summary, finds no flag left and ends.
     */
    fun checkAutoBackup() {
        // Cleared first, so an early return for permissions or a full target leaves the run marked
        // as not started.
        autoBackupData.isStartBackup = false
        if (!isReadWriteFileGranted()){
            goPermissionSetting()
            return}
        if (autoBackupData.isBackupContact && !isContactGranted() ) {
            goPermissionSetting()
            return}
        if (autoBackupData.isBackupCalendar && !isCalendarGranted() ) {
            goPermissionSetting()
            return}
        // The counts match only after every enabled category has reported finishing; with nothing
        // enabled both are 0 and they match as well. The notice and the photo counter reset happen
        // only while the app is in the background.
        if (autoBackupData.totalBackupCount == autoBackupData.currentBackupCount) {
            if (ArchLifecycleApp.isAppInBackground()) {
                if (autoBackupData.hasBackupPhotoThisTime) {
                    sendPhotoBackupSummary(autoBackupData.newBackupPhotoCount)
                } else {
                    sendPush(getString(R.string.st_contact_backup_completed))
                }
            autoBackupData.newBackupPhotoCount = 0
            autoBackupData.hasBackupPhotoThisTime = false
            }
        }
        // With no category left, the completion alert appears once per run, because
        // isNeedShowCompleteAlert is set again only when work remains.
        if ((!autoBackupData.isBackupPhoto && !autoBackupData.isBackupCalendar && !autoBackupData.isBackupContact && !autoBackupData.isBackupAudio && !autoBackupData.isBackupDoc && !autoBackupData.isBackupFacebook && !autoBackupData.isBackupSDCard)
        ) {
            if (autoBackupData.isNeedShowCompleteAlert) {
                showAlert(R.string.st_contact_backup_completed)
                autoBackupData.isNeedShowCompleteAlert = false
            }
            return
        }
        autoBackupData.isNeedShowCompleteAlert = true
        // A full target stops the whole chain, and the remaining category flags stay set until the
        // next syncAutoBackupFlag.
        if (isOtgAttached() && BaseFileActivity.isOTGSpaceFull(this)) {
            showSpaceFullAlert()
            return
        } else if (isAoAAttached() && BaseFileActivity.isNSFileSpaceFull(this)) {
            showSpaceFullAlert()
            return
        }
        autoBackupData.isStartBackup = true
        // The OTG root is rebuilt from the current tree on every step, and a tree without a URI
        // ends the chain.
        if (isOtgAttached()) {
            val otgRootDocumentFile = DocumentPFFile(getOtgRootDocumentFile())
            rootDocumentFile = otgRootDocumentFile
            if (otgRootDocumentFile.getUri() == null) {
                return
            }
        }
        if (autoBackupData.isBackupContact) {
            if (ArchLifecycleApp.isAppInBackground()) {
                sendPush(getString(R.string.st_contact_backup_progress))
            }
            checkFolderExist()
            autoBackupData.isBackupContact = false
            // The contact helper is built on the calling thread, while the other categories build
            // theirs inside runOnUiThread.
            val helper: BackupAllHelper = BackupAllHelper(this).setOnBackupFinish{
                autoBackupData.currentBackupCount += 1
                checkAutoBackup()
            }
            // When both targets are attached, the same helper is started for each.
            if (isOtgAttached()) {
                helper.startBackupContact(DocumentPFFile(getContactFile()))
            }
            if (isAoAAttached()) {
                helper.startBackupContact(getContactAOAFile())
            }
            return
        }else if (autoBackupData.isBackupCalendar) {
            if (ArchLifecycleApp.isAppInBackground()) {
                sendPush(getString(R.string.st_calendar_backup_progress))
            }
            checkFolderExist()
            autoBackupData.isBackupCalendar = false
            // The remaining categories create and start their helper on the UI thread.
            runOnUiThread {
                val helper = BackupAllHelper(this)
                helper.setOnBackupFinish {
                    autoBackupData.currentBackupCount += 1
                    checkAutoBackup()
                }
                if (isOtgAttached()) {
                    helper.startBackupCalendar(DocumentPFFile(getCalendarFile()))
                }
                if (isAoAAttached()) {
                    helper.startBackupCalendar(getAOACalendarFile())
                }
            }
            return
        } else if (autoBackupData.isBackupPhoto) {
            if (ArchLifecycleApp.isAppInBackground()) {
                sendPush(getString(R.string.st_photo_backup_progress))
            }
            checkFolderExist()
            autoBackupData.isBackupPhoto = false
            runOnUiThread {
                val helper = BackupAllHelper(this)
                helper.setOnBackupFinish {
                    // Keeps the helper's photo count for the background summary sent at the end of
                    // the run.
                    autoBackupData.newBackupPhotoCount = helper.totalPhotoBackupCnt
                    autoBackupData.currentBackupCount += 1
                    checkAutoBackup()
                }
                if (isOtgAttached()) {
                    helper.startBackupPhoto(DocumentPFFile(getPhotoFile()))
                }
                if (isAoAAttached()) {
                    helper.startBackupPhoto(getAOAPhotoFile())
                }
            }
            return
        } else if (autoBackupData.isBackupAudio) {
            if (ArchLifecycleApp.isAppInBackground()) {
                sendPush(getString(R.string.st_audio_backup_progress))
            }
            checkFolderExist()
            autoBackupData.isBackupAudio = false
            runOnUiThread {
                val helper = BackupAllHelper(this)
                helper.setOnBackupFinish {
                    autoBackupData.currentBackupCount += 1
                    checkAutoBackup()
                }
                if (isOtgAttached()) {
                    helper.startBackupAudio(DocumentPFFile(getAudioFile()))
                }
                if (isAoAAttached()) {
                    helper.startBackupAudio(getAOAAudioFile())
                }
            }
            return
        } else if (autoBackupData.isBackupDoc) {
            if (ArchLifecycleApp.isAppInBackground()) {
                sendPush(getString(R.string.st_document_backup_progress))
            }
            checkFolderExist()
            autoBackupData.isBackupDoc = false
            runOnUiThread {
                val helper = BackupAllHelper(this)
                helper.setOnBackupFinish {
                    autoBackupData.currentBackupCount += 1
                    checkAutoBackup()
                }
                if (isOtgAttached()) {
                    helper.startBackupDocument(DocumentPFFile(getDocFile()))
                }
                if (isAoAAttached()) {
                    helper.startBackupDocument(getAOADocFile())
                }
            }
            return
        }
        Log.d("cacaca", "autoBackupData.isBackupFacebook:" + autoBackupData.isBackupFacebook)
        // Facebook and SD card sit outside the first else-if chain, yet still only one category
        // runs per call, because every branch above returns.
        if (autoBackupData.isBackupFacebook) {
            Log.d("cacaca", "fb 1")
            if (ArchLifecycleApp.isAppInBackground()) {
                sendPush(getString(R.string.st_fb_backup_progress))
            }
            checkFolderExist()
            autoBackupData.isBackupFacebook = false
            runOnUiThread {
                val helper = BackupAllHelper(this)
                helper.setOnBackupFinish {
                    autoBackupData.currentBackupCount += 1
                    checkAutoBackup()
                }
                if (isOtgAttached()) {
                    helper.startBackupFacebook(DocumentPFFile(getFacebookFile()))
                }
                if (isAoAAttached()) {
                    helper.startBackupFacebook(getAOAFacebookFile())
                }
            }
            return
        } else if (autoBackupData.isBackupSDCard) {
            ArchLifecycleApp.isAppInBackground()
            checkFolderExist()
            autoBackupData.isBackupSDCard = false
            runOnUiThread {
                val helper = BackupAllHelper(this)
                helper.setOnBackupFinish {
                    autoBackupData.currentBackupCount += 1
                    checkAutoBackup()
                }
                if (isOtgAttached()) {
                    helper.startBackupSDCard(DocumentPFFile(getSDCardFile()))
                }
                if (isAoAAttached()) {
                    helper.startBackupSDCard(getAOASDCardFile())
                }
            }
            return
        }
    }

    fun isLandscapeMode(): Boolean {
        val orientation = this.resources.configuration.orientation
        return Configuration.ORIENTATION_LANDSCAPE == orientation
    }

    /**
     * Starts the given activity class with no extras or flags.
     */
    fun intentTo(_class: Class<*>) {
        val i = Intent()
        i.setClass(this, _class)
        startActivity(i)
    }

    /**
     * Wipes all preferences through prefHelper and resets the OTG root tree to null through a
     * fresh OTGUtility.
     */
    fun clearAllCache() {
        prefHelper?.clearAll()
        OTGUtility(this).setRootUriTree(null)
    }

    /**
     * Accepts only a successful result for requestCodeGetUriTree that carries a URI. The tree must
     * come from the external storage documents provider. Below API 23, a tree whose last segment
     * contains "primary", the internal shared storage, gets the same error alert. An accepted tree
     * gets persistable read and write permission, so the grant survives restarts, and is stored as
     * both a keepable and the current root tree. Two seconds later the backup flags are reloaded
     * and a run starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data?.data == null) {
            return
        }
        if (requestCode != requestCodeGetUriTree) {
            return
        }
        val treeUri: Uri? = data.data
        if ("com.android.externalstorage.documents" != treeUri?.authority) {
            val utility = Utility(this)
            utility.showConfirmAlert(getString(R.string.st_select_usb_path_error))
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && "${treeUri?.lastPathSegment}".indexOf("primary") != -1) {
            val utility = Utility(this)
            utility.showConfirmAlert(getString(R.string.st_select_usb_path_error))
            return
        }
        treeUri?.let {
            val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            grantUriPermission(packageName, treeUri, takeFlags)
            val resolver = contentResolver
            resolver.takePersistableUriPermission(treeUri, takeFlags)
            val otgUtility = OTGUtility(this)
            otgUtility.setKeepableUriTree(treeUri)
            otgUtility.setRootUriTree(treeUri)
            rootDocumentFile = DocumentPFFile(getOtgRootDocumentFile())
            Handler(Looper.getMainLooper()).postDelayed({
                syncAutoBackupFlag()
                checkAutoBackup()
            },2000)
        }
    }

    /**
     * Rebuilds the run from preferences: both counters go to 0, each category flag is read, and
     * totalBackupCount becomes the number of enabled categories. With no SD card mounted, the SD
     * card preference itself is switched off, not just this run's flag. Example: calendar, photo
     * and SD card enabled with no card gives total 2 and sets hasBackupPhotoThisTime.
     */
    fun syncAutoBackupFlag() {
        autoBackupData.totalBackupCount = 0
        autoBackupData.currentBackupCount = 0
        autoBackupData.isBackupCalendar = prefHelper?.isAutoBackupCalendar()!!
        autoBackupData.isBackupContact = prefHelper?.isAutoBackupContact()!!
        autoBackupData.isBackupPhoto = prefHelper?.isAutoBackupPhoto()!!
        autoBackupData.isBackupAudio = prefHelper?.isAutoBackupAudio()!!
        autoBackupData.isBackupDoc = prefHelper?.isAutoBackupDoc()!!
        autoBackupData.isBackupFacebook = prefHelper?.isAutoBackupFacebook()!!
        autoBackupData.isBackupSDCard = prefHelper?.isAutoBackupSDcard()!!
        if (!SDCardHelper(this).isSDCardMount()){
            prefHelper?.setAutoBackupSDcard(false)
            autoBackupData.isBackupSDCard  = false
        }
        if (autoBackupData.isBackupCalendar) {
            autoBackupData.totalBackupCount += 1
        }
        if (autoBackupData.isBackupContact) {
            autoBackupData.totalBackupCount += 1
        }
        if (autoBackupData.isBackupPhoto) {
            // hasBackupPhotoThisTime decides whether the end-of-run notice is the photo summary or
            // the plain completion message.
            autoBackupData.hasBackupPhotoThisTime = true
            autoBackupData.totalBackupCount += 1
        }
        if (autoBackupData.isBackupAudio) {
            autoBackupData.totalBackupCount += 1
        }
        if (autoBackupData.isBackupDoc) {
            autoBackupData.totalBackupCount += 1
        }
        if (autoBackupData.isBackupFacebook) {
            autoBackupData.totalBackupCount += 1
        }
        if (autoBackupData.isBackupSDCard)  {
            autoBackupData.totalBackupCount += 1
        }
    }

    /**
     * Makes sure Backup/<model>/Contact exists, then returns the top-level Backup folder rather
     * than the Contact folder. Every getRestore helper follows this pattern, and the !! throws
     * when there is no Backup folder.
     */
    fun getRestoreContactFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Contact")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Contact")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")
        return subDocFile!!
    }

    /**
     * Looks up Backup/<model>/Contact, creates it when missing and looks it up again. Creation
     * needs Backup and the model folder to exist; if either is missing, each step yields null and
     * the !! throws. checkFolderExist must therefore run first, as checkAutoBackup does. The other
     * DocumentFile category helpers work the same way with their own folder names, and all of them
     * need rootDocumentFile to be initialised.
     */
    fun getContactFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Contact")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Contact")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Contact")
        return subDocFile!!
    }

    /**
     * The restore pattern again, on the accessory file system, through a fresh getRootNSFile and
     * createFolder.
     */
    fun getRestoreContactAOAFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Contact")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Contact")
        }
        subDocFile = rootFile.findFile("Backup")
        return subDocFile!!
    }

    /**
     * Same lookup, create and re-lookup as getContactFile, on the accessory file system; the AOA
     * category helpers below repeat it with their own folder names.
     */
    fun getContactAOAFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Contact")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Contact")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Contact")
        return subDocFile!!
    }

    fun getRestoreCalendarFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Calendar")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")
        return subDocFile!!
    }

    fun getCalendarFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Calendar")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        return subDocFile!!
    }

    fun getAOACalendarFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Calendar")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        return subDocFile!!
    }

    fun getRestoreCalendarAOAFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Calendar")
        }
        subDocFile = rootFile.findFile("Backup")
        return subDocFile!!
    }

    fun getCalendarAOAFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Calendar")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Calendar")
        return subDocFile!!
    }

    fun getRestorePhotoFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Photo")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Photo")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")
        return subDocFile!!
    }

    fun getPhotoFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Photo")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Photo")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Photo")
        return subDocFile!!
    }

    /**
     * Neither checkFolderExist nor createBackupFolder makes the "Facebook" folder, so this lookup
     * creates it on first use.
     */
    fun getFacebookFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Facebook")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Facebook")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Facebook")
        return subDocFile!!
    }

    /**
     * The name "SD Card", space included, must match the one checkFolderExist creates.
     */
    fun getSDCardFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("SD Card")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("SD Card")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("SD Card")
        return subDocFile!!
    }

    fun getRestoreAudioFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Audio")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Audio")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")
        return subDocFile!!
    }

    fun getRestoreDocumentFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Document")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Document")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")
        return subDocFile!!
    }

    fun getAudioFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Audio")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Audio")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Audio")
        return subDocFile!!
    }

    fun getDocFile(): DocumentFile {
        var subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Document")
        if (subDocFile == null) {
            rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.createDirectory("Document")
        }
        subDocFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)?.findFile("Document")
        return subDocFile!!
    }

    fun getRestoreAOAAudioFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Audio")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Audio")
        }
        subDocFile = rootFile.findFile("Backup")
        return subDocFile!!
    }

    fun getRestoreAOADocumentFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Document")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Document")
        }
        subDocFile = rootFile.findFile("Backup")
        return subDocFile!!
    }

    fun getRestoreAOAPhotoFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Photo")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Photo")
        }
        subDocFile = rootFile.findFile("Backup")
        return subDocFile!!
    }

    fun getAOAPhotoFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Photo")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Photo")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Photo")
        return subDocFile!!
    }

    /**
     * Like getFacebookFile, this creates the "Facebook" folder on the accessory side on first use.
     */
    fun getAOAFacebookFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Facebook")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Facebook")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Facebook")
        return subDocFile!!
    }

    fun getAOASDCardFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("SD Card")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("SD Card")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("SD Card")
        return subDocFile!!
    }

    fun getAOAAudioFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Audio")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Audio")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Audio")
        return subDocFile!!
    }

    fun getAOADocFile(): PFFile {
        val rootFile = getRootNSFile()
        var subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Document")
        if (subDocFile == null) {
            rootFile.findFile("Backup")?.findFile(subRootFolder)?.createFolder("Document")
        }
        subDocFile = rootFile.findFile("Backup")?.findFile(subRootFolder)?.findFile("Document")
        return subDocFile!!
    }

    /**
     * Reads ad.json from the assets in one read sized by available(), decodes it as UTF-8 and
     * returns an empty string when opening or reading throws IOException.
     */
    fun loadJSONFromAsset(): String {
        return try {
            val ins: InputStream = assets.open("ad.json")
            val size: Int = ins.available()
            val buffer = ByteArray(size)
            ins.read(buffer)
            ins.close()
            String(buffer, Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * Brings each attached target up to Backup/<model> with Photo, Contact, Calendar, Audio,
     * Document and SD Card, creating only what is missing. It can therefore run before every
     * backup step without making duplicate folders. A missing Backup folder goes through
     * createBackupFolder, which builds the tree on every attached target at once.
     */
    fun checkFolderExist() {
        if (isOtgAttached()) {
            // rootDocumentFile must be initialised by this point; with OTG marked attached but no
            // root assigned yet, this throws.
            if (rootDocumentFile.file.findFile("Backup") == null) {
                createBackupFolder()
            }
            if (rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder) == null) {
                rootDocumentFile.file.findFile("Backup")?.createDirectory(subRootFolder)
            }
            val subBackupFile = rootDocumentFile.file.findFile("Backup")?.findFile(subRootFolder)
            if (subBackupFile?.findFile("Photo") == null) {
                subBackupFile?.createDirectory("Photo")
            }
            if (subBackupFile?.findFile("Contact") == null) {
                subBackupFile?.createDirectory("Contact")
            }
            if (subBackupFile?.findFile("Calendar") == null) {
                subBackupFile?.createDirectory("Calendar")
            }
            if (subBackupFile?.findFile("Audio") == null) {
                subBackupFile?.createDirectory("Audio")
            }
            if (subBackupFile?.findFile("Document") == null) {
                subBackupFile?.createDirectory("Document")
            }
            if (subBackupFile?.findFile("SD Card") == null) subBackupFile?.createDirectory("SD Card")
        }
        if (isAoAAttached()) {
            val aoaRootFile = getRootNSFile()
            if (aoaRootFile.findFile("Backup") == null) {
                createBackupFolder()
            }
            // The accessory side repeats the same checks with createFolder, fetching a fresh root
            // handle at each lookup.
            if (aoaRootFile.findFile("Backup")?.findFile(subRootFolder) == null) {
                aoaRootFile.findFile("Backup")?.createFolder(subRootFolder)
            }
            val aoaSubBackupFile = aoaRootFile.findFile("Backup")?.findFile(subRootFolder)
            if (aoaSubBackupFile?.findFile("Photo") == null) {
                aoaSubBackupFile?.createFolder("Photo")
            }
            if (aoaSubBackupFile?.findFile("Contact") == null) {
                aoaSubBackupFile?.createFolder("Contact")
            }
            if (aoaSubBackupFile?.findFile("Calendar") == null) {
                aoaSubBackupFile?.createFolder("Calendar")
            }
            if (aoaSubBackupFile?.findFile("Audio") == null) {
                aoaSubBackupFile?.createFolder("Audio")
            }
            if (aoaSubBackupFile?.findFile("Document") == null) {
                aoaSubBackupFile?.createFolder("Document")
            }
            if (aoaSubBackupFile?.findFile("SD Card") == null) {
                aoaSubBackupFile?.createFolder("SD Card")
            }
        }
    }

    /**
     * Runs the grant check only when it has not run since resetAuthCounter, OTG storage is
     * attached and READ_CONTACTS is granted.
     */
    fun goCheckAuth(){
        if (!isAPPOpenOTGVerify && isOtgAttached() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            checkIsAvailableOtg()
            isAPPOpenOTGVerify = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Builds Backup/<model> with five category folders on each attached target; checkFolderExist
     * adds SD Card. An OTG root without a URI is skipped, while the accessory side still runs.
     */
    private fun createBackupFolder() {
        if (isOtgAttached()) {
            if (rootDocumentFile.getUri() == null) {
                return
            }
            val subFile = rootDocumentFile.createFolder("Backup").createFolder(subRootFolder)
            subFile.createFolder("Photo")
            subFile.createFolder("Contact")
            subFile.createFolder("Calendar")
            subFile.createFolder("Audio")
            subFile.createFolder("Document")
        }
        if (isAoAAttached()) {
            val subAoAFile = getRootNSFile().createFolder("Backup").createFolder(subRootFolder)
            subAoAFile?.createFolder("Photo")
            subAoAFile?.createFolder("Contact")
            subAoAFile?.createFolder("Calendar")
            subAoAFile?.createFolder("Audio")
            subAoAFile?.createFolder("Document")
        }
        return
    }

    /**
     * On the accessory-closed broadcast, replaces the shared AOA status and backup data with fresh
     * objects and frees the file system. It clears the serial both in the instance and in
     * SerialNumUtility.serNum, notifies the listener and closes the file screen. An unexpected
     * close starts a reconnect loop. A close made through closeAOAByUser only clears that flag, so
     * the next unexpected close reconnects again.
     */
    private var fsFileSystemReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("cacacaaaa", "onReceive:$intent")
            if ("com.qualerex.accessory.action.ACCESSORY_CLOSED" == intent.action) {
                Log.d("cacacaaaa","USB_ACCESSORY_CLOSED")
                aoaStatusData = AOAStatusData()
                autoBackupData = AutoBackupData()
                fsManager?.fsFree()
                serialNumUtility.release()
                SerialNumUtility.serNum = ""
                onDeviceChange?.invoke()
                if(ArchLifecycleApp.isAppInBackground()){
                    sendPush(getString(R.string.st_bb_disconnected_oem))
                }
                currentFileActivity?.finish()
                Log.d("cacacaaaa","LockPassSettingActivity.isAOACloseByUser："+LockPassSettingActivity.isAOACloseByUser)
                if (!LockPassSettingActivity.isAOACloseByUser) {
                    // Keep trying to reopen the accessory until it succeeds or this activity is
                    // destroyed
                    Thread {
                        // Polls every 100 ms, and a null fsManager counts as a failed open. On
                        // success, non-lock products also run checkAndOpenAccessory from this
                        // background thread rather than the main thread.
                        var isOpenAOA = false
                        while (!isOpenAOA && !isDestroyed) {
                            isOpenAOA = fsManager?.openAccessory() ?: false
                            if (isOpenAOA && !isCanLockProd) {
                                checkAndOpenAccessory()
                            }
                            try {
                                Thread.sleep(100)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                    }.start()
                } else {
                    LockPassSettingActivity.isAOACloseByUser = false
                }
            }
        }
    }

}
