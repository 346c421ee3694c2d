/*
 * Retrofit interface declaring one GET call that yields a single PopUpModel.
 */
package semaphore.stocktrade;

import io.reactivex.Single;

import retrofit2.http.GET;

public interface PopupApi {

    @GET("mobilestock/NotifiCation/NoticeNH.aspx")
    Single<PopUpModel> getPopUpUrl();

}
