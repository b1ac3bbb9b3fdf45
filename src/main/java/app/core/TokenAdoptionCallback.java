package app.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteno.key.internal.BusProvider;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answer of the operator token adoption. The backend token it carries signs the account in
 * (AccountManager.adoptToken); then the fragment's callback hears of it and ItemSavedEvent is
 * posted. Failures go to the callback with the server's error_code (the HTTP status without one,
 * "0" when the server was not reached).
 */
final class TokenAdoptionCallback implements Callback<JsonObject> {
    private final AccountManager accountManager;
    private final ResultCallback callback;

    /** operator: the login's operator, which the fragment stores itself on ItemSavedEvent. */
    TokenAdoptionCallback(AccountManager accountManager, ResultCallback callback, String operator) {
        this.accountManager = accountManager;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        JsonObject body = response.body();
        if (response.isSuccessful() && body != null && body.has("token")) {
            accountManager.adoptToken(body.get("token").getAsString());
            callback.onSuccess(body);
            BusProvider.getInstance().post(new ItemSavedEvent(false));
            return;
        }
        String code = String.valueOf(response.code());
        try {
            JsonObject error = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
            if (error.has("error_code")) {
                code = error.get("error_code").getAsString();
            }
        } catch (IOException | RuntimeException e) {
            // No JSON error body: the HTTP status stays the code.
        }
        callback.onError(code);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        callback.onError("0");
    }
}
