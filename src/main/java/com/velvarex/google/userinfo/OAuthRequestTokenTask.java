package com.velvarex.google.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.views.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

public class OAuthRequestTokenTask extends AsyncTask<Void, Integer, Void> {

	final String TAG = "PolandTaxi";	
	private Activity context;
	private OAuthConsumer consumer;
	private OAuthProvider provider;
    
    public OAuthRequestTokenTask(Activity context, OAuthConsumer consumer, OAuthProvider provider) {
        this.context = context;
        this.consumer = consumer;
        this.provider = provider;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        try {
            Log.i(TAG, "Retrieving request token from Google servers");
            // Blocking network call, which is why it runs in doInBackground; signpost keeps the
            // returned request token and secret on this consumer.
            final String url = provider.retrieveRequestToken(consumer, "x-oauthflow://polandtaxi");
            Log.i(TAG, "Popping a browser with the authorize URL : " + url);
            
            // NO_HISTORY keeps the browser page out of the back stack once the user leaves it, and
            // SINGLE_TOP reuses an activity already on top.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
            
            context.startActivity(intent);
        } catch (Exception e) {
        	// Toasts cannot be shown from this worker thread, so the error is handed to
        	// onProgressUpdate, which runs on the UI thread.
        	publishProgress(-1, Constants.findException(e));
        	context.finish();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only a first value of -1 is treated as an error; the second value is negated to index
        // R.array.errors, so a code of -2 shows entry 2 of that array.
        super.onProgressUpdate(values);
        
		// Error toasts
		if(values[0] == -1)
			Toast.makeText(context, context.getResources().getStringArray(R.array.errors)[-values[1]], Toast.LENGTH_LONG).show();
    }    
}
