package net.valnoria.mobilecabinet.sip;

import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.javax.sip.ClientTransaction;

public class AccountManagerImpl implements AccountManager {
    private static String sLogin;
    private static String sPassword;

    /**
     * Устанавливает логин и пароль учетной записи, от имени которой будет
     * строиться сеанс SIP.
     *
     * @param login    логин
     * @param password пароль
     */
    static void setAuth(String login, String password) {
        sLogin = login;
        sPassword = password;
    }

    @Override
    public UserCredentials getCredentials(ClientTransaction transaction, String realm) {
        // Ignores the transaction and realm: every challenge gets the one login and password last
        // passed to setAuth, shared by all instances.
        return new UserCredentialsImpl(sLogin, sPassword);
    }
}
