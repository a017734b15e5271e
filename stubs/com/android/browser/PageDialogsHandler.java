/*
 * Stand-in for the platform browser's PageDialogsHandler (com.android.browser), which no
 * registry serves: the dialogs a page asks for, HTTP authentication and SSL certificate error.
 * Only the members that PlayerActivity calls.
 */
package com.android.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.sollario.smilplayer.R;

public class PageDialogsHandler {

    private final Context mContext;
    private final WebViewController mController;

    public PageDialogsHandler(Context context, WebViewController controller) {
        mContext = context;
        mController = controller;
    }

    public void showHttpAuthentication(Tab tab, final HttpAuthHandler handler, String host, String realm) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.browser_http_authentication, null);
        final EditText username = (EditText) view.findViewById(R.id.browser_username);
        final EditText password = (EditText) view.findViewById(R.id.browser_password);
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.browser_sign_in_to, host, realm))
                .setView(view)
                .setPositiveButton(R.string.browser_sign_in, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed(username.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                })
                .show();
        username.requestFocus();
    }

    public void showSSLCertificateOnError(final WebView view, final SslErrorHandler handler, SslError error) {
        String[] problems = mContext.getResources().getStringArray(R.array.browser_ssl_errors);
        int primary = error.getPrimaryError();
        String problem = primary >= 0 && primary < problems.length ? problems[primary] : problems[problems.length - 1];
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.browser_security_warning)
                .setMessage(mContext.getString(R.string.browser_ssl_problem, error.getUrl(), problem))
                .setPositiveButton(R.string.browser_ssl_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(R.string.browser_ssl_go_back, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                        mController.onUserCanceledSsl(mController.getTabFromView(view));
                    }
                })
                .show();
    }
}
