package unnamed;

public class InAppMessagingService{

  public HttpClient createService(String baseUrl){
    // The base URL is passed through as the host; no scheme or path is added here.
    return UrlBuilder.forHost(baseUrl).build();
  }

  // doesn't have slash in ending "/"
  public String getHost(){
    //noinspection SpellCheckingInspection
    return "firebaseinappmessaging.googleapis.com";
  }
}
