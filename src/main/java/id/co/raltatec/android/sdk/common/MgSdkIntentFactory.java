/*
 * Packs a member's fields into a new empty Intent as extras, so an SDK screen can return the
 * member to the game as its activity result; nothing is read back here.
 */
package id.co.raltatec.android.sdk.common;

import android.content.Intent;

import id.co.raltatec.android.sdk.core.model.SMember;

/**
 * Builds the result intents the SDK's screens return to the game. The extras are the ones
 * RaltatecAndroidSdk.IntentToMember reads back.
 */
public final class MgSdkIntentFactory {
    /**
     * Prefix shared by every member extra; each key is this prefix plus a field name, such as the
     * prefix followed by "mg_token".
     */
    private static final String KMember = "id.co.raltatec.android.sdk.member.";

    /**
     * Private so the class stays a holder of static builders.
     */
    private MgSdkIntentFactory() {
    }

    public static Intent GetLoginResultIntent(SMember aMember) {
        Intent intent = new Intent();
        intent.putExtra(KMember + "id", aMember.getId());
        intent.putExtra(KMember + "username", aMember.getUsername());
        intent.putExtra(KMember + "fullname", aMember.getFullname());
        intent.putExtra(KMember + "mg_token", aMember.getToken());
        intent.putExtra(KMember + "vip", aMember.isVip());
        intent.putExtra(KMember + "register_time", aMember.getRegisterTime());
        intent.putExtra(KMember + "is_register", aMember.getIsRegister());
        intent.putExtra(KMember + "email", aMember.getEmail());
        intent.putExtra(KMember + "temporary_guest", aMember.isTemporaryGuest());
        intent.putExtra(KMember + "login_source", aMember.getLoginSource());
        intent.putExtra(KMember + "image_url", aMember.getImageUrl());
        // The balance uses its own wallet prefix instead of the member prefix, so a reader must
        // ask for exactly this key.
        intent.putExtra("id.co.raltatec.android.sdk.wallet.balance", aMember.getWalletBalance());
        return intent;
    }
}
