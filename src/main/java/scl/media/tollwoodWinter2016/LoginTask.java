package scl.media.tollwoodWinter2016;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

//posts the table name to the server in background and passes the response on
public class LoginTask extends AsyncTask {
    public MainActivity activity = null;

    public LoginTask(MainActivity activity) {
        this.activity = activity;
    }

    protected String postLogin(String... params) {
        String msg;

        try {
            //Connect to url and send request
            String data = URLEncoder.encode("table", "UTF-8") + "="
                    + activity.getResources().getString(R.string.table);

            // the system property "eventserver.url" may point the request at another server
            URL url = new URL(System.getProperty("eventserver.url", "https://www.eventdata.example/loginPOST.php"));
            URLConnection conn = url.openConnection();

            //enable request body
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            //Send request data
            wr.write(data);
            // The body must be flushed before getInputStream, or the server may not receive it.
            wr.flush();
            wr.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();

            String line = null;

            //read only the first line of the response
            if ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            // Any lines after the first are ignored.
            msg = sb.toString();
        } catch (Exception e) {
            // On failure the result is this text, which showResult tells from a response.
            msg = "Exception: " + e.getMessage();
        }
        return msg;
    }


    //passes the response to the activity, which stores and shows it; a failure is not stored, so
    //the next start fetches again, and the activity shows that there are no events
    protected void showResult(String result) {
        if (result.startsWith("Exception: ")) {
            activity.buildPages();
        } else {
            activity.saveData(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return postLogin((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread, so showMessage may update views.
        showResult((String) result);
    }

}
