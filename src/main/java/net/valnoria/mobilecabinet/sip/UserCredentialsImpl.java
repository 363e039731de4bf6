package net.valnoria.mobilecabinet.sip;

import android.gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * The SIP login and password that answer a digest challenge; the domain is the SIP server's host.
 */
class UserCredentialsImpl implements UserCredentials {
    private final String mUserName;
    private final String mPassword;

    UserCredentialsImpl(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public String getSipDomain() {
        return SIPManager.getInstance().getHost();
    }
}
