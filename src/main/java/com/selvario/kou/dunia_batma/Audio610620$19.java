package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610620$19
    implements Runnable
{

    Audio610620$19(Audio610620 audio610620)
    {
        this.this$0 = audio610620;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports that track info could not be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio610620 this$0;
}
