package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610621$19
    implements Runnable
{

    Audio610621$19(Audio610621 audio610621)
    {
        this.this$0 = audio610621;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports that track info could not be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio610621 this$0;
}
