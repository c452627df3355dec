/*
 * Keeps two JSON lists, shared accounts and per-product game settings, in files under an
 * external-storage folder named after the platform, and encrypts each file's text. Callers first
 * get the single instance through getInstance, which binds the context and folder. Each save or
 * remove loads the current list, drops the entry with the matching key, and rewrites the whole
 * file. Writing goes JSON, then AES plus a random 16-character tail, then Base64; reading strips
 * the tail before decrypting and parsing. The load methods return null when no list can be read.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SGameSetting;
import id.co.raltatec.android.sdk.core.model.SListAccount;
import id.co.raltatec.android.sdk.core.model.SListGameSetting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SharedSettingsManager {
    private static final String KTag = "MGSDK.SharedSettings";

    private final String mGameSettingsFilename = "game_settings.json";
    private final String mSharedAccountFilename = "shared_acc.json";
    /**
     * Set by initL as "<platform name>_SDK" and null until then, so file methods need an
     * initialized instance.
     */
    private String mBaseFolder;
    private Context mContext;
    private SupportedPlatforms.Platform mPlatform;

    // 16-byte AES key
    private final String mKey = "AES_KEY_16_BYTES";
    // Length of the random suffix appended to the encrypted data
    private final int mMaxAddSecurityLen = 16;
    /**
     * Every character here is one byte in UTF-8, so the 16 picked characters always add exactly 16
     * bytes, which is the count decrypt cuts off.
     */
    private static final char[] mCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$%^&*()_-=+<>,.:;|{}[]".toCharArray();

    /**
     * Shared by all callers; set back to null when initialization throws.
     */
    private static SharedSettingsManager mInstance;

    private SharedSettingsManager() {
    }

    private void initL(Context aContext) {
        if (aContext == null) {
            NLog.d(KTag, "Null context passed to preference manager.");
            throw new NullPointerException("Context is not ready.");
        }
        // The platform and folder are recomputed only when a different context object arrives, so
        // repeated calls with the same context keep the stored values.
        if (aContext != mContext) {
            mContext = aContext;
            mPlatform = ManifestData.getPlatform(mContext);
            mBaseFolder = String.format("%s_%s", SdkUtils.getPlatformName(mContext), "SDK");
        }
    }

    /**
     * A null context returns null without creating or touching the instance. Otherwise the
     * instance is created once and re-bound to the given context on every call.
     */
    public static SharedSettingsManager getInstance(Context aContext) {
        SharedSettingsManager manager = null;
        if (aContext != null) {
            if (mInstance == null) {
                mInstance = new SharedSettingsManager();
            }
            try {
                mInstance.initL(aContext);
            } catch (Exception e) {
                NLog.e(KTag, "Failed to initialize shared settings manager.", e);
                // Clearing the instance makes this call return null and the next call build a
                // fresh object.
                mInstance = null;
            }
            manager = mInstance;
        }
        return manager;
    }

    /**
     * Both modes use the same fixed IV and the UTF-8 bytes of the key string, so decrypt rebuilds
     * exactly the parameters encrypt used. The 16-character key gives 16 key bytes.
     */
    private Cipher genCipher(int aMode, String aEncryptionKey) throws Exception {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[16]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(aEncryptionKey.getBytes("UTF-8"), "AES");
        cipher.init(aMode, keySpec, ivParameterSpec);
        return cipher;
    }

    /**
     * For a 20-byte plaintext, PKCS5 padding yields 32 cipher bytes. The 16-byte random tail makes
     * 48 bytes, which Base64 turns into 64 characters plus the line break the DEFAULT flag adds.
     */
    private String encrypt(String aPlainText, String aEncryptionKey)
    {
        String result = null;
        try {
            Cipher cipher = genCipher(Cipher.ENCRYPT_MODE, aEncryptionKey);
            byte[] encrypted = cipher.doFinal(aPlainText.getBytes("UTF-8"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream( );

            baos.write(encrypted);
            baos.write(genRandomKey().getBytes("UTF-8"));

            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            NLog.d(KTag, "Failed to encrypt string: " + e.toString());
        }
        return result;
    }
    private String decrypt(String aEncryptedText, String aEncryptionKey) {

        String result = null;
        try {
            byte[] base64Decoded = Base64.decode(aEncryptedText.getBytes("UTF-8"), Base64.DEFAULT);
            // Cuts the random tail. In the 48-byte example, bytes 0 to 31 go to the cipher. Input
            // shorter than 16 bytes throws here and yields null.
            byte[] cleanEncrypted = Arrays.copyOfRange(base64Decoded, 0, base64Decoded.length - mMaxAddSecurityLen);

            Cipher cipher = genCipher(Cipher.DECRYPT_MODE, aEncryptionKey);
            final byte[] decryptedBytes = cipher.doFinal(cleanEncrypted);
            result = new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            NLog.d(KTag, "Failed to decrypt string: " + e.toString());
        }

        return result;
    }

    /**
     * Accounts whose login source is "line" are never stored. Any other account replaces the
     * stored one with the same username and goes to the end of the list.
     */
    public void saveSharedAccount(SAccount aAccount) {
        if(aAccount.getLoginSource() != null && aAccount.getLoginSource().equals("line")) {
            return;
        }
        List<SAccount> accounts = loadSharedAccount(false);
        if(accounts != null) {
            // Only the first match is removed, and the break ends the loop right after the
            // removal, so the list is not iterated again after it changes.
            for (SAccount account:accounts) {
                if(account.getUsername().equals(aAccount.getUsername())) {
                    accounts.remove(account);
                    break;
                }
            }
        } else {
            accounts = new ArrayList<SAccount>();
        }

        accounts.add(aAccount);

        String json = "";
        try {
            Gson gson = new Gson();
            // Serialization or encryption failures end the call without rethrowing.
            json = gson.toJson(new SListAccount(accounts));

        }catch (JsonSyntaxException e) {
            NLog.d(KTag, "Failed to Create json from List Account");
            return;
        }
        try {
            String encryptData = encrypt(json, mKey);
            NLog.d(KTag, "Write file to: " + mBaseFolder+"/"+mSharedAccountFilename);
            NFileUtils.SaveToExternalStorage(mBaseFolder, mSharedAccountFilename, encryptData, false);
            NLog.d(KTag, "Success Write file to: " + mBaseFolder+"/"+mSharedAccountFilename);
        } catch (Exception e) {
            // Ignore exceptions.
        }
    }

    /**
     * Rewrites the file without the account whose username matches. The file is rewritten even
     * when no entry matched.
     */
    public void removeSharedAccount(SAccount aAccount) {
        NLog.d(KTag,"removeSharedAccount(): username: " + aAccount.getUsername());

        List<SAccount> accounts = loadSharedAccount(false);
        if(accounts != null) {
            for (SAccount account:accounts) {
                if(account.getUsername().equals(aAccount.getUsername())) {
                    accounts.remove(account);
                    break;
                }
            }
        } else {
            // With no readable list there is nothing to remove, so no file is written.
            return;
        }

        String json = "";
        try {
            Gson gson = new Gson();
            json = gson.toJson(new SListAccount(accounts));

        }catch (JsonSyntaxException e) {
            NLog.d(KTag, "Failed to Create json from List Account");
            return;
        }
        try {
            String encryptData = encrypt(json, mKey);
            NLog.d(KTag, "Write file to: " + mBaseFolder+"/"+mSharedAccountFilename);
            NFileUtils.SaveToExternalStorage(mBaseFolder, mSharedAccountFilename, encryptData, false);
            NLog.d(KTag, "Success Write file to: " + mBaseFolder+"/"+mSharedAccountFilename);
        } catch (Exception e) {
            // Ignore exceptions.
        }
    }

    /**
     * Returns the first stored account whose username equals the argument. Returns null when there
     * is no match or no readable list.
     */
    public SAccount getAccountFromUsername(String username) {
        List<SAccount> accounts = loadSharedAccount(false);
        if(accounts != null) {
            for (SAccount account:accounts) {
                if(account.getUsername().equals(username)) {
                    return account;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Reads, decrypts and parses the account file. With aSort true, the accounts come back newest
     * first.
     */
    public List<SAccount> loadSharedAccount(boolean aSort) {
        NLog.d(KTag, "Read file from: " + mBaseFolder+"/"+mSharedAccountFilename);
        SListAccount loadedAccount = null;
        String data = NFileUtils.LoadFromExternalStorage(mBaseFolder, mSharedAccountFilename);
        Gson gson = new Gson();
        if(data != "") {
            try {
                // A failed decrypt gives null, and Gson maps null input to null, so the method
                // then reports no accounts and returns null.
                data = decrypt(data, mKey);
                loadedAccount = gson.fromJson(data, SListAccount.class);
            }catch (JsonSyntaxException e) {
                NLog.d(KTag, "Failed to Read json for List Account");
                return null;
            }
        }
        if(loadedAccount != null) {
            if(aSort) {
                //sort by timestamp
                Collections.sort(loadedAccount.getAccounts(), new Comparator<SAccount>() {
                    @Override
                    public int compare(final SAccount x, final SAccount y) {
                        // Compares y to x, so the order is descending: timestamps 100 and 200 come
                        // out as 200 then 100.
                        return Long.compare(y.getTimestamp(), x.getTimestamp());
                    }
                });
            }
            for (SAccount acc:loadedAccount.getAccounts()) {
                NLog.d(KTag,"     username: " + acc.getUsername());
                // Only whether a token exists is logged, never its value.
                NLog.d(KTag,"     token   : " + (acc.getToken() != null ? "***" : "null"));
                NLog.d(KTag,"--------------");
            }
            NLog.d(KTag, "Success Read file from: " + mBaseFolder+"/"+mSharedAccountFilename);
            return loadedAccount.getAccounts();
        }else {
            NLog.d(KTag, "No Account yet");
        }

        return null;
    }

    /**
     * Replaces the stored setting that has the same product id and appends the new one. Encryption
     * and storage go the same way as for accounts.
     */
    public void saveGameSetting(SGameSetting aGameSetting) {
        List<SGameSetting> gameSettings = loadGameSettings();
        if(gameSettings != null) {
            for (SGameSetting setting:gameSettings) {
                if(setting.getProductId().equals(aGameSetting.getProductId())) {
                    gameSettings.remove(setting);
                    break;
                }
            }
        }else {
            gameSettings = new ArrayList<SGameSetting>();
        }

        gameSettings.add(aGameSetting);

        String json = "";
        try {
            Gson gson = new Gson();
            json = gson.toJson(new SListGameSetting(gameSettings));

        }catch (JsonSyntaxException e) {
            NLog.d(KTag, "Failed to Create json from List Account");
            return;
        }
        try {
            String encryptData = encrypt(json, mKey);
            NLog.d(KTag, "Write file to: " + mBaseFolder+"/"+mGameSettingsFilename);
            NFileUtils.SaveToExternalStorage(mBaseFolder, mGameSettingsFilename, encryptData, false);
            NLog.d(KTag, "Success Write file to: " + mBaseFolder+"/"+mGameSettingsFilename);
        } catch (Exception e) {
            // Ignore exceptions.
        }
    }

    public SGameSetting getGameSettingFromProductId(Long aProductId) {
        List<SGameSetting> gameSettings = loadGameSettings();
        if(gameSettings != null) {
            for (SGameSetting setting:gameSettings) {
                // The == check matches when both ids are null or are the same object; equals
                // matches equal values held in different Long objects.
                if(setting.getProductId() == aProductId
                        || (aProductId != null && aProductId.equals(setting.getProductId()))) {
                    return setting;
                }
            }
        }

        return null;
    }

    /**
     * Reads, decrypts and parses the settings file the same way as the account file, with no
     * sorting. Returns null when nothing can be read or the JSON fails to parse.
     */
    public List<SGameSetting> loadGameSettings() {
        NLog.d(KTag, "Read file from: " + mBaseFolder+"/"+mGameSettingsFilename);
        SListGameSetting loadedSetting = null;
        String data = NFileUtils.LoadFromExternalStorage(mBaseFolder, mGameSettingsFilename);
        Gson gson = new Gson();
        if(data != "") {
            try {
                data = decrypt(data, mKey);
                loadedSetting = gson.fromJson(data, SListGameSetting.class);
            }catch (JsonSyntaxException e) {
                NLog.d(KTag, "Failed to Read json for List Account");
                return null;
            }
        }
        if(loadedSetting != null) {
            NLog.d(KTag, "Success Read file from: " + mBaseFolder+"/"+mGameSettingsFilename);
            return loadedSetting.getGameSettings();
        }else {
            NLog.d(KTag, "No Account yet");
        }

        return null;
    }

    /**
     * Builds the 16-character tail that encrypt appends. Each character is chosen by taking a
     * random int modulo the pool size.
     */
    private String genRandomKey() {
        // Seeded from the current time, so tails made within the same millisecond come out
        // identical.
        Random rand = new Random(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        int  numChars = mCharacters.length;

        for (int i = 0; i < mMaxAddSecurityLen; i++) {
            int index = Math.abs(rand.nextInt()) % numChars;
            sb.append(mCharacters[index]);
        }

        return sb.toString();
    }


}
