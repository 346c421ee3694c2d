package semaphore.stocktrade;

/** The notice endpoint's JSON: the page to show and whether to show it ("1"). */
public class PopUpModel {
    private String url;
    private String show;

    public String getUrl() {
        return url;
    }

    public String getShow() {
        return show;
    }
}
