/*
 * Runs one of two phone-credential user operations, chosen by type: 0 links a phone credential and
 * other values update the phone number. execute binds the call to a task source through a
 * ResultBridge, checks the access token and callback, then hands a PhoneUpdateTask to the service
 * under that token. onResult then tells the listener about the changed user and completes the
 * call, with a UserResult only for type 0.
 */
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class PhoneCredentialCall extends AuthApiCall {
    public final PhoneCredential credential;
    public final int type;

    public PhoneCredentialCall(PhoneCredential credential, int type) {
        super(2);
        this.type = type;
        // Only type 1 accepts a null credential; every other type fails fast when it is null.
        switch (type) {
            case 1:
                this.credential = credential;
                break;
            default:
                Checks.checkNotNullWithMessage(credential, "credential cannot be null");
                this.credential = credential;
                break;
        }
    }

    @Override // unnamed.AuthApiCall
    public final String getOperationName() {
        // Any type other than 0, unknown ones included, reports updatePhoneNumber.
        switch (type) {
            case 0:
                return "linkPhoneAuthCredential";
            case 1:
            default:
                return "updatePhoneNumber";
        }
    }

    @Override // unnamed.AuthApiCall
    public final void onResult() {
        switch (type) {
            case 0:
                // The user is built once so the listener and the UserResult see the same object.
                AuthUser authUser = ResultBridge.toUser(this.app, this.accountInfo);
                ((UserChangeListener) this.listener).onUserChanged(this.tokenResponse, authUser);
                setResult(new UserResult(authUser));
                break;
            case 1:
            default:
                ((UserChangeListener) this.listener).onUserChanged(this.tokenResponse, ResultBridge.toUser(this.app, this.accountInfo));
                // Updating the number completes with a null result instead of a user.
                setResult(null);
                break;
        }
    }

    @Override // unnamed.AuthApiCall
    public final void execute(TaskCompletionSource taskCompletionSource, AuthApiClient client) {
        OperationCallback callback = this.callback;
        PhoneCredential phoneCredential = this.credential;
        switch (type) {
            case 0: {
                this.resultBridge = new ResultBridge(this, taskCompletionSource, 22, false);
                // The access token is read from the user's delegate and must be non-empty before
                // the request is sent.
                String accessToken = this.user.delegate.zzh();
                PhoneCredentialRequest request = RequestFactory.fromCredential(phoneCredential);
                Checks.checkNotEmpty(accessToken);
                Checks.checkNotNull(callback);
                Checks.checkNotEmpty(accessToken);
                CallbackWrapper wrapper = new CallbackWrapper(callback, AuthApiClient.defaultContext);
                AuthService service = client.service;
                Checks.checkNotEmpty(accessToken);
                // The task runs under the token, and the wrapped callback receives its outcome.
                service.runWithToken(accessToken, new PhoneUpdateTask(service, request, wrapper));
                break;
            }
            case 1:
            default: {
                // Same steps as type 0; the two types differ only in their operation names and in
                // onResult.
                this.resultBridge = new ResultBridge(this, taskCompletionSource, 22, false);
                String accessToken = this.user.delegate.zzh();
                PhoneCredentialRequest request = RequestFactory.fromCredential(phoneCredential);
                Checks.checkNotEmpty(accessToken);
                Checks.checkNotNull(callback);
                Checks.checkNotEmpty(accessToken);
                CallbackWrapper wrapper = new CallbackWrapper(callback, AuthApiClient.defaultContext);
                AuthService service = client.service;
                Checks.checkNotEmpty(accessToken);
                service.runWithToken(accessToken, new PhoneUpdateTask(service, request, wrapper));
                break;
            }
        }
    }
}
