/*
 * Lazily creates one Retrofit client with Gson conversion and RxJava2 call adapters. The base URL
 * comes from the system property stocktrade.popup.url when it is set, and otherwise from BASE_URL.
 * getPopUpUrl delegates to the generated PopupApi.
 */
package semaphore.stocktrade;

import io.reactivex.Single;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PopUpService {

    private static PopUpService instance;
    private final static String BASE_URL = "https://mstock99.example/";
    public PopupApi api;

    public PopUpService() {
        // Retrofit rejects a base URL that does not end in '/', so an override must keep the
        // trailing slash.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("stocktrade.popup.url", BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

        api = retrofit.create(PopupApi.class);
    }

    public static PopUpService getInstance() {
        if (PopUpService.instance == null) {
            instance = new PopUpService();
        }
        return instance;
    }

    public Single<PopUpModel> getPopUpUrl() {
        return api.getPopUpUrl();
    }

}
