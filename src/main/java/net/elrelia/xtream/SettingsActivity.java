/*
 * A settings screen for a TV remote. It builds every view in code: a left rail of sections and a
 * scrolling body that is cleared and rebuilt for each page. The playlist pages (list, details and
 * the add or edit form) run logins, saves and refreshes on background executors. A `generation`
 * counter, checked through `valid(token)`, drops results from work that was overtaken by a newer
 * page or action. `dispatchKeyEvent` and `formKey` route D-pad focus by hand. In onboarding mode
 * only the add form is shown, and the screen returns flags to its caller through `setResult`.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each page builder reassigns the shared view fields (`connectionStatus`, `saveButton`, the
 * inputs, `actionHint`), so click handlers and callbacks act on whichever page was built last.
 */
public final class SettingsActivity extends Activity {
    /**
     * `BG` doubles as the text colour of focused controls, which get a `WHITE` fill; `MUTED` is
     * used for labels and hints.
     */
    private static final int BG=0xff101914, WHITE=0xffF6F6F3, MUTED=0xffA6B8AC;
    /**
     * Order matters: `showSection` dispatches on these indexes (0 playlists, 1 playback, 6
     * optimisation, 7 help), and its placeholder `descriptions` array is indexed the same way for
     * 2 to 5.
     */
    private static final String[] SECTIONS={"Playlists","Lecture","Guide TV","Contenu et catégories","Contrôle parental","Application","Optimisation","Aide et diagnostic"};
    /**
     * `io` is single-threaded, so cache clearing, refreshes, connection tests and saves run one
     * after another. `accountWorker` handles up to two expiry checks at once without queueing
     * behind that work.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor(), accountWorker=Executors.newFixedThreadPool(2);
    /**
     * `scope` is the session scope captured at creation; `valid()` and `onResume` compare it with
     * `Session.scope` to detect that another playlist took over.
     */
    private FrameLayout root; private ScrollView scroll; private LinearLayout body; private String scope;
    /**
     * `generation` is bumped by every page rebuild and every started operation, and background
     * callbacks carry the value they saw. `busy` blocks a second operation while one runs.
     * `editing`, `adding` and `listing` tell key routing and the callbacks which page is shown.
     */
    private float scale; private int section,generation; private boolean onboarding,editing,adding,listing,busy,catalogUpdated,passwordVisible,formPasswordVisible;
    /**
     * `credentials` is the playlist currently shown or edited, as JSON. `storedProfile` keeps that
     * playlist as it was when the form opened, for cancelling and for detecting text-only edits.
     */
    private JSONObject credentials,storedProfile; private EditText nameInput,serverInput,userInput,passwordInput; private TextView passwordValue,connectionStatus,accountDetails,diskCacheSize,memoryCacheSize,optimizationStatus; private Button saveButton,cancelButton,testButton,optimizationClear,optimizationRefresh,optimizationConnection,passwordEye,formPasswordEye,xtreamType,macType,generateMac; private final List<Button> playlistActions=new ArrayList<>(); private final List<View> sourceCards=new ArrayList<>(); private TextView actionHint; private Dialog confirmation,moreOptions;
    /**
     * `navigation` holds the rail buttons. `actions` lists the current page's focusable controls
     * in order, and index 0 gets initial focus. `expiryRequests` holds playlist ids whose account
     * check is still running.
     */
    private final List<Button> navigation=new ArrayList<>(); private final List<View> actions=new ArrayList<>(); private final Set<String> expiryRequests=new HashSet<>();

    /**
     * A missing or other `connection_type` counts as the non-MAC form, so new playlists start in
     * that mode.
     */
    private boolean macForm(){return "stalker".equals(credentials.optString("connection_type"));}
    /**
     * Layout sizes are written for a 1280-pixel-wide screen; on a 1920-wide display `scale` is
     * 1.5, so `px(44)` returns 66.
     */
    private int px(float size){return Math.round(scale*size);}
    /**
     * A `stroke` of 0 means no border; any other colour gets a border scaled to one design pixel.
     */
    private GradientDrawable shape(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(px(radius));if(stroke!=0)d.setStroke(px(1),stroke);return d;}
    private TextView text(String value,int size,int color){TextView v=new TextView(this);v.setText(value);v.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(size));v.setTextColor(color);return v;}

    /**
     * Minimum sizes are zeroed so the layout params given by callers alone decide the size. Focus
     * swaps to a white fill with dark text.
     */
    private Button button(String value,Runnable action){
        Button b=new Button(this);b.setText(value);b.setAllCaps(false);b.setTextColor(WHITE);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(15));b.setPadding(px(17),0,px(17),0);b.setMinimumHeight(0);b.setMinHeight(0);b.setMinimumWidth(0);b.setMinWidth(0);b.setBackground(shape(0xff203127,0x50688071,12));
        if(Build.VERSION.SDK_INT>=26)b.setDefaultFocusHighlightEnabled(false);
        b.setOnFocusChangeListener((v,f)->{b.setTextColor(f?BG:WHITE);b.setBackground(shape(f?WHITE:0xff203127,f?WHITE:0x50688071,12));});b.setOnClickListener(v->action.run());return b;
    }
    /**
     * Reuses `button()` but replaces its focus listener. The icon is tinted dark on the white
     * focus fill, and the shared `actionHint` line shows the button's description while focused
     * and is cleared on blur.
     */
    private Button iconButton(int iconRes,String description,Runnable action){
        Button b=button("",action);b.setContentDescription(description);b.setPadding(px(10),0,px(10),0);b.setGravity(Gravity.CENTER);buttonIcon(b,iconRes);b.setCompoundDrawablePadding(0);
        b.setBackground(shape(Color.TRANSPARENT,Color.TRANSPARENT,12));
        b.setOnFocusChangeListener((v,f)->{b.setBackground(shape(f?WHITE:Color.TRANSPARENT,Color.TRANSPARENT,12));Drawable[] icons=b.getCompoundDrawables();for(Drawable icon:icons)if(icon!=null)icon.setTint(f?BG:WHITE);if(actionHint!=null)actionHint.setText(f?b.getContentDescription():"");});
        return b;
    }
    /**
     * The tint follows the button's current focus, so swapping the icon while it is focused (the
     * eye toggles) keeps it readable.
     */
    private void buttonIcon(Button button,int iconRes){Drawable icon=getDrawable(iconRes);icon.setBounds(0,0,px(22),px(22));icon.setTint(button.hasFocus()?BG:WHITE);button.setCompoundDrawables(icon,null,null,null);}

    /**
     * Builds either the onboarding form or the full settings layout. Optional intent extras ask
     * for onboarding or for jumping straight to editing the active playlist.
     */
    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        // Full-screen immersive mode hides the system bars. The keyboard is kept hidden when the
        // window first gains focus, even though a text field may take focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Example: a 1920-pixel-wide display gives `scale` 1.5.
        scope=Session.scope;scale=getResources().getDisplayMetrics().widthPixels/1280f;
        // A failed or empty load falls back to an empty object, so later `optString` calls see no
        // fields instead of a null.
        try{credentials=CredentialStore.load(this);}catch(Exception ignored){credentials=null;}if(credentials==null)credentials=new JSONObject();
        root=new FrameLayout(this);root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff17261D,0xff080D0A}));setContentView(root);
        // Onboarding applies only when the caller asks for it and no playlist is stored; a store
        // error disables it.
        try{onboarding=getIntent().getBooleanExtra("onboarding",false)&&PlaylistStore.all(this).length()==0;}catch(Exception ignored){onboarding=false;}
        // The onboarding page has no rail, header button or sections, and the rest of `onCreate`
        // is skipped.
        if(onboarding){welcome();return;}
        LinearLayout header=new LinearLayout(this);NavigationBrand.pageTitle(this,header,"Réglages");header.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));header.addView(button("Retour",this::exitToMain),new LinearLayout.LayoutParams(px(94),px(40)));FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,px(60),Gravity.TOP);hp.setMargins(px(38),px(14),px(38),0);root.addView(header,hp);
        // The rail sits 38 from the left and is 278 wide.
        LinearLayout rail=new LinearLayout(this);rail.setOrientation(LinearLayout.VERTICAL);rail.setPadding(px(12),px(16),px(12),px(16));rail.setBackground(shape(0xb8121e16,0x253f5747,20));FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(px(278),-1);rp.setMargins(px(38),px(104),0,px(64));root.addView(rail,rp);TextView eyebrow=text("VOTRE APPLICATION",10,MUTED);eyebrow.setLetterSpacing(.13f);eyebrow.setPadding(px(14),0,0,px(15));rail.addView(eyebrow);
        // Each rail button's focus listener restyles the whole rail, so the current section keeps
        // its red marker while another entry is focused.
        for(int i=0;i<SECTIONS.length;i++){int index=i;Button b=button(SECTIONS[i],()->showSection(index,true));b.setContentDescription(SECTIONS[i]);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);b.setSingleLine(true);b.setPadding(px(14),0,px(10),0);b.setOnFocusChangeListener((v,f)->styleNavigation());navigation.add(b);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,px(44));bp.bottomMargin=px(6);rail.addView(b,bp);}
        // The body's left margin of 338 is the rail's 38 margin plus its 278 width plus a 22 gap.
        scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setVerticalScrollBarEnabled(false);scroll.setClipToPadding(false);scroll.setBackground(shape(0x85121e16,0x254c6353,20));FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(-1,-1);sp.setMargins(px(338),px(104),px(38),px(64));root.addView(scroll,sp);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(px(30),px(25),px(30),px(25));scroll.addView(body);
        TextView hint=text("↑↓ Catégories   ·   → Ouvrir   ·   ← Catégories   ·   Retour",12,MUTED);hint.setGravity(Gravity.CENTER);FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(-1,px(36),Gravity.BOTTOM);fp.bottomMargin=px(12);root.addView(hint,fp);
        // Opens the playlists section without moving focus into it, then puts focus on the first
        // rail entry.
        showSection(0,false);navigation.get(0).requestFocus();
        // Jumps straight to the edit form only when the loaded credentials carry a playlist id.
        if(getIntent().getBooleanExtra("edit_active_playlist",false)&&!credentials.optString("_id").isEmpty()){adding=false;editPlaylist();}
    }

    /**
     * Lays out the first-run page: a header, a centred body and a key hint, with no rail. It
     * starts the form as a new playlist named "Ma playlist".
     */
    private void welcome(){
        root.setTag("playlist-welcome");LinearLayout header=new LinearLayout(this);NavigationBrand.pageTitle(this,header,"Première connexion");FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(-1,px(60),Gravity.TOP);hp.setMargins(px(48),px(14),px(48),0);root.addView(header,hp);scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setVerticalScrollBarEnabled(false);FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(-1,-1);sp.setMargins(px(100),px(94),px(100),px(44));root.addView(scroll,sp);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(px(28),px(18),px(28),px(18));scroll.addView(body);
        // `editPlaylist` reads `onboarding` to show the welcome title, and `adding` to add the
        // side card and keep the MAC generator.
        credentials=new JSONObject();try{credentials.put("name","Ma playlist");}catch(Exception ignored){}adding=true;editPlaylist();
        TextView hint=text("↑ ↓  Parcourir     ·     OK  Choisir     ·     Retour  Quitter",12,MUTED);hint.setGravity(Gravity.CENTER);FrameLayout.LayoutParams hintParams=new FrameLayout.LayoutParams(-1,px(28),Gravity.BOTTOM);hintParams.bottomMargin=px(10);root.addView(hint,hintParams);
    }
    /**
     * Custom focus graph for the playlist form. Non-D-pad keys return false and keep their default
     * handling. D-pad keys are consumed on both key down and key up, but focus moves only on key
     * down, so the key up cannot start the default focus search.
     */
    private boolean formKey(KeyEvent event){
        int key=event.getKeyCode();View focused=getCurrentFocus();if(key!=KeyEvent.KEYCODE_DPAD_UP&&key!=KeyEvent.KEYCODE_DPAD_DOWN&&key!=KeyEvent.KEYCODE_DPAD_LEFT&&key!=KeyEvent.KEYCODE_DPAD_RIGHT)return false;
        // In MAC mode, right from the MAC field jumps to the generate button. Other keys fall
        // through to the rules below.
        if(focused==userInput&&macForm()&&generateMac!=null){if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(event.getAction()==KeyEvent.ACTION_DOWN)generateMac.requestFocus();return true;}}
        // From the generate button, left goes back to the MAC field, up to the server field and
        // down to save; right is consumed without moving.
        if(focused==generateMac&&generateMac!=null){if(event.getAction()==KeyEvent.ACTION_DOWN){if(key==KeyEvent.KEYCODE_DPAD_LEFT)userInput.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_UP)serverInput.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_DOWN)saveButton.requestFocus();}return true;}
        // Left and right inside a text field are not consumed, so they move the text cursor. The
        // exception is right from the password field, which moves to its eye button.
        if(focused instanceof EditText&&(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)){if(focused==passwordInput&&key==KeyEvent.KEYCODE_DPAD_RIGHT){if(event.getAction()==KeyEvent.ACTION_DOWN)formPasswordEye.requestFocus();return true;}return false;}
        // The two type buttons form a row: left picks the first, right the second, down enters the
        // name field, and up is swallowed.
        if(focused==xtreamType||focused==macType){if(event.getAction()==KeyEvent.ACTION_DOWN){if(key==KeyEvent.KEYCODE_DPAD_LEFT)xtreamType.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_RIGHT)macType.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_DOWN)nameInput.requestFocus();}return true;}
        if(event.getAction()==KeyEvent.ACTION_DOWN){
            if(focused==formPasswordEye){if(key==KeyEvent.KEYCODE_DPAD_LEFT)passwordInput.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_UP)userInput.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_DOWN)saveButton.requestFocus();return true;}
            // Up from save or cancel goes to the last visible field: the MAC field in MAC mode,
            // the password field otherwise.
            if(focused==saveButton||focused==cancelButton){if(key==KeyEvent.KEYCODE_DPAD_LEFT)cancelButton.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_RIGHT)saveButton.requestFocus();else if(key==KeyEvent.KEYCODE_DPAD_UP)(macForm()?userInput:passwordInput).requestFocus();return true;}
            // In MAC mode `passwordInput` is a detached field, so it is left out of the list. A
            // focused view outside the list consumes the key without moving.
            List<View> fields=macForm()?Arrays.asList(nameInput,serverInput,userInput):Arrays.asList(nameInput,serverInput,userInput,passwordInput);int index=fields.indexOf(focused);if(index<0)return true;
            // Example for the non-MAC form: with focus on the server field (index 1), down moves
            // to the user field and up to the name field. Up from the name field goes to the
            // selected type button, and down from the last field goes to save.
            if(key==KeyEvent.KEYCODE_DPAD_UP){if(index==0)(macForm()?macType:xtreamType).requestFocus();else fields.get(index-1).requestFocus();}else if(key==KeyEvent.KEYCODE_DPAD_DOWN){if(index==fields.size()-1)saveButton.requestFocus();else fields.get(index+1).requestFocus();}return true;
        }return true;
    }

    /**
     * Focused entries are white. The unfocused entry of the current `section` gets the red fill,
     * and the others have a fully transparent fill.
     */
    private void styleNavigation(){for(int i=0;i<navigation.size();i++){Button b=navigation.get(i);boolean f=b.hasFocus();b.setTextColor(f?BG:WHITE);b.setBackground(shape(f?WHITE:i==section?0xffa22c29:0x00101914,f?WHITE:Color.TRANSPARENT,12));}}
    /**
     * An empty subtitle adds only the title, which the edit form uses.
     */
    private void heading(String value,String subtitle){TextView h=text(value,25,WHITE);h.setTypeface(null,Typeface.BOLD);body.addView(h);if(!subtitle.isEmpty()){TextView p=text(subtitle,14,MUTED);p.setPadding(0,px(8),0,px(18));body.addView(p);}}

    /**
     * Rebuilds the body for a rail section. `focus` says whether to move focus into the new page.
     */
    private void showSection(int index,boolean focus){
        // Bumping `generation` makes callbacks from the previous page fail `valid()`. Resetting
        // `busy` lets the new page start operations even if old work is still running. Clearing
        // the lists keeps key routing from pointing at removed views.
        generation++;busy=false;editing=false;section=index;hideKeyboard();body.removeAllViews();actions.clear();playlistActions.clear();sourceCards.clear();scroll.scrollTo(0,0);styleNavigation();
        if(index==0)playlistList();
        else if(index==1){
            heading("Lecture","Choisissez comment recevoir les chaînes TV en direct.");
            // The button is created with an empty action because its label updater must capture
            // it, and the real click listener then replaces that action. Each press cycles the
            // stored `live_format` from m3u8 to ts to mp4 and back to m3u8; any other stored value
            // moves to m3u8. The label shows the value upper-cased.
            SharedPreferences prefs=getSharedPreferences("library",MODE_PRIVATE);Button format=button("",()->{});Runnable update=()->{String value=prefs.getString("live_format","m3u8");format.setText("Format du direct : "+value.toUpperCase(Locale.ROOT)+(value.equals("m3u8")?" · Recommandé":""));};update.run();format.setOnClickListener(v->{String current=prefs.getString("live_format","m3u8");String next=current.equals("m3u8")?"ts":current.equals("ts")?"mp4":"m3u8";prefs.edit().putString("live_format",next).apply();update.run();});addAction(format);
            TextView usage=text("Appuyez sur OK pour changer de format. Le choix s’applique à la prochaine ouverture d’une chaîne.",13,MUTED);usage.setPadding(0,px(12),0,px(18));body.addView(usage);
            row("M3U8 · HLS","Recommandé pour commencer. Reçoit le direct par petits segments. Gardez ce choix si vos chaînes fonctionnent bien.").setSingleLine(false);
            row("TS","Autre mode de réception du direct. À essayer si une chaîne coupe ou ne démarre pas en M3U8.").setSingleLine(false);
            row("MP4","À utiliser si votre fournisseur le recommande. Ce format peut ne pas être disponible pour ses chaînes en direct.").setSingleLine(false);
            TextView note=text("Le meilleur choix dépend de votre fournisseur et de votre connexion. Changer de format ne rend pas automatiquement l’image plus nette. Ce réglage ne concerne pas les films et les séries.",13,MUTED);note.setPadding(0,px(18),0,0);body.addView(note);
        } else if(index==6) optimization();
        else if(index==7){
            // The version row stays blank if the package lookup fails.
            String version="";try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){}
            heading("Aide et diagnostic","Loomi sur votre téléviseur");
            // Passes this activity's button factory and `addAction`, so the panel's buttons join
            // `actions` and get first focus.
            DiagnosticSettingsPanel.add(this,body,this::button,this::addAction);
            row("Version",version);row("Sources","Catalogue et flux : votre fournisseur.");row("Métadonnées","TMDB");TextView attribution=text("This product uses the TMDB API but is not endorsed or certified by TMDB.",13,MUTED);attribution.setPadding(0,px(20),0,0);body.addView(attribution);
        }
        else{String[] descriptions={"","","Affichage des programmes et horaires.","Organisation des films, séries et chaînes.","Protection des contenus et des réglages.","Préférences générales de Loomi."};heading(SECTIONS[index],descriptions[index]);TextView upcoming=text("À venir",16,MUTED);upcoming.setPadding(0,px(20),0,0);body.addView(upcoming);}
        // Placeholder sections add no actions, so focus stays on the rail for them.
        if(focus&&!actions.isEmpty())actions.get(0).requestFocus();}

    /**
     * Returns the value view, so callers can update it later (cache sizes, expiry), tag it or
     * allow wrapping.
     */
    private TextView row(String label,String value){
        LinearLayout line=new LinearLayout(this);line.setGravity(Gravity.CENTER_VERTICAL);line.setPadding(0,px(13),0,px(13));
        TextView l=text(label,14,MUTED);line.addView(l,new LinearLayout.LayoutParams(px(145),-2));
        TextView v=text(value,15,WHITE);v.setSingleLine(true);v.setEllipsize(TextUtils.TruncateAt.END);line.addView(v,new LinearLayout.LayoutParams(0,-2,1));body.addView(line);
        View separator=new View(this);separator.setBackgroundColor(0x254f6858);body.addView(separator,new LinearLayout.LayoutParams(-1,px(1)));return v;
    }

    /**
     * Shows cache sizes and three maintenance buttons. The sizes are read on `io`.
     */
    private void optimization(){
        heading("Optimisation","Des outils simples pour garder Loomi fluide.");
        diskCacheSize=row("Cache d’images","Calcul…");memoryCacheSize=row("Cache en mémoire","Calcul…");optimizationStatus=text("Vos playlists, favoris et historiques sont conservés.",14,MUTED);optimizationStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);optimizationStatus.setPadding(0,px(18),0,px(10));body.addView(optimizationStatus);
        optimizationClear=button("Vider le cache d’images",()->optimize(0));addAction(optimizationClear,300);TextView cacheHint=text("Les affiches et les logos seront rechargés au besoin.",12,MUTED);cacheHint.setPadding(0,px(7),0,px(5));body.addView(cacheHint);
        // Refresh and connection check need a live session client, so they are dimmed and disabled
        // without one. The size read uses the current `generation` without bumping it, so leaving
        // the section before it finishes discards the result.
        optimizationRefresh=button("Actualiser les catalogues",()->optimize(1));addAction(optimizationRefresh,300);optimizationConnection=button("Vérifier la connexion",()->optimize(2));addAction(optimizationConnection,300);if(Session.client==null){optimizationRefresh.setEnabled(false);optimizationRefresh.setAlpha(.45f);optimizationConnection.setEnabled(false);optimizationConnection.setAlpha(.45f);}        int token=generation;io.execute(()->{long disk=ArtworkCache.diskBytes(this),memory=ArtworkCache.memoryBytes();runOnUiThread(()->{if(valid(token))cacheSizes(disk,memory);});});
    }
    /**
     * Formats byte counts as short sizes for the two rows built by `optimization()`.
     */
    private void cacheSizes(long disk,long memory){diskCacheSize.setText(Formatter.formatShortFileSize(this,disk));memoryCacheSize.setText(Formatter.formatShortFileSize(this,memory));}

    /**
     * `operation` 0 clears the image cache, 1 refreshes catalogs through the session client, and 2
     * logs in again as a connection check. Operations 1 and 2 do nothing without a session client.
     */
    private void optimize(int operation){
        // `busy` and a fresh token make this the one running operation. The button is only dimmed,
        // and `busy` is what blocks repeat presses.
        if(busy)return;XtreamClient client=Session.client;if(operation!=0&&client==null)return;busy=true;int token=++generation;Button origin=operation==0?optimizationClear:operation==1?optimizationRefresh:optimizationConnection;origin.setAlpha(.55f);optimizationStatus.setText(operation==0?"Nettoyage du cache…":operation==1?"Actualisation en cours…":"Vérification de la connexion…");optimizationStatus.setTextColor(MUTED);
        // Progress messages from the refresh are posted to the UI only while the token is current.
        // After any success the cache sizes are re-read. The login response from operation 2 is
        // discarded; only success or failure is shown. A successful refresh sets `catalogUpdated`
        // and an OK result carrying `catalog_updated`. A failed connection check shows the
        // filtered error, and the other operations show a fixed retry message.
        io.execute(()->{try{if(operation==0)ArtworkCache.clear(this);else if(operation==1)PlaylistRefresh.update(this,scope,client,message->runOnUiThread(()->{if(valid(token))optimizationStatus.setText(message);}));else client.login();long disk=ArtworkCache.diskBytes(this),memory=ArtworkCache.memoryBytes();runOnUiThread(()->{if(!valid(token))return;busy=false;origin.setAlpha(1f);cacheSizes(disk,memory);optimizationStatus.setText(operation==0?"Cache d’images nettoyé":operation==1?"Actualisation terminée":"Connexion réussie");optimizationStatus.setTextColor(0xffb9d4b9);if(operation==1){catalogUpdated=true;setResult(RESULT_OK,new Intent().putExtra("catalog_updated",true));}});}catch(Exception error){runOnUiThread(()->{if(!valid(token))return;busy=false;origin.setAlpha(1f);optimizationStatus.setText(operation==0?"Nettoyage incomplet · Réessayez":operation==1?"Actualisation interrompue · Réessayez":safeError(error));optimizationStatus.setTextColor(0xffe99483);});}});
    }

    /**
     * A negative width is passed through unscaled as a layout constant (-1 is MATCH_PARENT); other
     * widths are scaled. Every action is 43 tall with a 12 top margin and is appended to
     * `actions`.
     */
    private void addAction(Button b){addAction(b,-1);}private void addAction(Button b,int width){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width<0?width:px(width),px(43));lp.topMargin=px(12);body.addView(b,lp);actions.add(b);}
    /**
     * Shows only scheme, host and port: a server with port 8080 and a path is shown as scheme,
     * host and ":8080", without the path. An unparseable value shows "Non enregistrée".
     */
    private String serverLabel(){return serverLabel(credentials);}private String serverLabel(JSONObject profile){try{java.net.URI uri=new java.net.URI(profile.optString("server"));return uri.getScheme()+"://"+uri.getHost()+(uri.getPort()==-1?"":":"+uri.getPort());}catch(Exception ignored){return "Non enregistrée";}}
    /**
     * True only when a session client exists and the shown playlist's id matches the stored active
     * id; any store error counts as not active.
     */
    private boolean activePlaylist(){try{return Session.client!=null&&credentials.optString("_id").equals(PlaylistStore.activeId(this));}catch(Exception ignored){return false;}}

    /**
     * Builds the playlist list. `listing` switches key routing to the card rules, and tells expiry
     * updates to prefix their text.
     */
    private void playlistList(){
        // An optional `startup_message` extra is shown in red above the list. The add button goes
        // first in `actions`, so it gets initial focus and sits above the first card.
        // `connectionStatus` stays hidden until a failed disconnect or removal reveals it.
        listing=true;adding=false;heading("Playlists","Choisissez votre connexion. Une playlist active à la fois.");String startupMessage=getIntent().getStringExtra("startup_message");if(startupMessage!=null){TextView message=text(startupMessage,14,0xffe99483);message.setPadding(0,0,0,px(12));body.addView(message);}addAction(button("＋ Ajouter une playlist",()->{adding=true;credentials=new JSONObject();editPlaylist();}),230);connectionStatus=text("",14,MUTED);connectionStatus.setVisibility(View.GONE);connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);body.addView(connectionStatus);
        // Without a session client `active` is empty, so no card shows the ACTIVE badge. Each card
        // goes into its own grid row and into both `actions` and `sourceCards`, in stored order.
        // The help line appears only when at least one playlist exists.
        try{JSONArray profiles=PlaylistStore.all(this);String active=Session.client==null?"":PlaylistStore.activeId(this);GridLayout grid=new GridLayout(this);grid.setColumnCount(1);grid.setClipChildren(false);grid.setClipToPadding(false);LinearLayout.LayoutParams gridParams=new LinearLayout.LayoutParams(-1,-2);gridParams.topMargin=px(18);body.addView(grid,gridParams);for(int i=0;i<profiles.length();i++){JSONObject profile=profiles.getJSONObject(i);String id=profile.optString("_id");String name=profile.optString("name","Ma playlist");boolean selected=active.equals(id);FrameLayout source=sourceCard(profile,name,selected);GridLayout.LayoutParams lp=new GridLayout.LayoutParams(GridLayout.spec(i),GridLayout.spec(0));lp.width=px(844);lp.height=px(60);lp.bottomMargin=px(8);grid.addView(source,lp);actions.add(source);sourceCards.add(source);}            if(profiles.length()>0){TextView help=text("OK  Détails   ·   Maintenir OK  Options",12,MUTED);help.setPadding(0,px(10),0,0);body.addView(help);}
            if(profiles.length()==0){TextView empty=text("Ajoutez votre première playlist pour retrouver vos films, séries et chaînes.",15,MUTED);empty.setPadding(0,px(24),0,0);body.addView(empty);}
        }catch(Exception error){TextView empty=text("Les playlists enregistrées sont indisponibles.",15,0xffe99483);body.addView(empty);}
    }

    /**
     * Builds one focusable row for a stored playlist and starts its expiry check.
     */
    private FrameLayout sourceCard(JSONObject profile,String name,boolean active){
        FrameLayout card=new FrameLayout(this);card.setFocusable(true);card.setClickable(true);card.setContentDescription("Playlist : "+name);card.setBackground(shape(0x881b2c21,0,10));if(Build.VERSION.SDK_INT>=26)card.setDefaultFocusHighlightEnabled(false);
        LinearLayout line=new LinearLayout(this);line.setGravity(Gravity.CENTER_VERTICAL);line.setPadding(px(17),0,px(15),0);card.addView(line,new FrameLayout.LayoutParams(-1,-1));ImageView icon=new ImageView(this);icon.setImageResource(R.drawable.playlist_icon);icon.setColorFilter(0xffb7cdbb);line.addView(icon,new LinearLayout.LayoutParams(px(19),px(19)));TextView title=text(name,18,WHITE);title.setTypeface(null,Typeface.BOLD);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,-2,1);np.leftMargin=px(15);np.rightMargin=px(20);line.addView(title,np);
        // The expiry text is tagged "playlist-expiry:" plus the playlist id, so `requestExpiry`
        // can find and update it later. The badge is INVISIBLE rather than GONE, so the columns
        // line up across cards. A click opens the details unless an operation is running.
        TextView expiry=text("Expiration : "+PlaylistExpiry.date(profile),12,MUTED);expiry.setSingleLine(true);expiry.setEllipsize(TextUtils.TruncateAt.END);expiry.setTag("playlist-expiry:"+profile.optString("_id"));LinearLayout.LayoutParams expiryParams=new LinearLayout.LayoutParams(px(190),-2);expiryParams.rightMargin=px(18);line.addView(expiry,expiryParams);TextView server=text(serverLabel(profile),12,MUTED);server.setSingleLine(true);server.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,-2,1);sp.rightMargin=px(24);line.addView(server,sp);TextView badge=text("ACTIVE",9,WHITE);badge.setLetterSpacing(.09f);badge.setTypeface(null,Typeface.BOLD);badge.setGravity(Gravity.CENTER);badge.setBackground(shape(0xffa22c29,0,11));badge.setVisibility(active?View.VISIBLE:View.INVISIBLE);line.addView(badge,new LinearLayout.LayoutParams(px(65),px(22)));TextView arrow=text("›",23,MUTED);arrow.setGravity(Gravity.CENTER);LinearLayout.LayoutParams arrowParams=new LinearLayout.LayoutParams(px(20),px(30));arrowParams.leftMargin=px(18);line.addView(arrow,arrowParams);        card.setOnClickListener(v->{if(!busy)openPlaylist(profile,true);});
        // A long press makes this playlist current and opens the options dialog anchored to the
        // card, so focus can return to it. Returning true keeps the press from also counting as a
        // click.
        card.setOnLongClickListener(v->{if(!busy){credentials=profile;showMoreOptions(card);}return true;});
        card.setOnFocusChangeListener((v,f)->{card.setBackground(shape(f?WHITE:0x881b2c21,0,10));title.setTextColor(f?BG:WHITE);server.setTextColor(f?0xff53665a:MUTED);expiry.setTextColor(f?0xff53665a:MUTED);icon.setColorFilter(f?0xffa22c29:0xffb7cdbb);arrow.setTextColor(f?BG:MUTED);});
        // The card is returned after the check is started; the check's result fills the expiry
        // text in later.
        requestExpiry(profile);return card;
    }

    /**
     * Shows the details page for `profile`, with the same reset steps as `showSection` but without
     * rebuilding the rail state.
     */
    private void openPlaylist(JSONObject profile,boolean focus){
        generation++;busy=false;editing=false;listing=false;adding=false;credentials=profile;body.removeAllViews();actions.clear();playlistActions.clear();scroll.scrollTo(0,0);playlist();if(focus&&!actions.isEmpty())actions.get(0).requestFocus();
    }
    /**
     * Builds the details page for `credentials`. Its four icon buttons are stored in
     * `playlistActions` in a fixed order, and index 0 is the refresh or activate button.
     */
    private void playlist(){
        // The first icon refreshes when this playlist is active and activates it otherwise.
        // `refreshPlaylist` dims `playlistActions.get(0)`, and key routing steps through the icons
        // by index, so the order matters.
        boolean active=activePlaylist();TextView status=text(active?"PLAYLIST ACTIVE":"PLAYLIST ENREGISTRÉE",10,0xffe99483);status.setLetterSpacing(.14f);status.setPadding(0,0,0,px(12));body.addView(status);LinearLayout titleRow=new LinearLayout(this);titleRow.setGravity(Gravity.CENTER_VERTICAL);body.addView(titleRow,new LinearLayout.LayoutParams(-1,px(44)));TextView title=text(credentials.optString("name","Ma playlist"),25,WHITE);title.setTypeface(null,Typeface.BOLD);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(0,-2,1);nameParams.rightMargin=px(24);titleRow.addView(title,nameParams);Button refreshButton=iconButton(active?R.drawable.settings_refresh:R.drawable.settings_activate,active?"Actualiser":"Activer cette playlist",active?this::refreshPlaylist:this::activatePlaylist);testButton=iconButton(R.drawable.settings_connection,"Tester la connexion",this::testConnection);Button modify=iconButton(R.drawable.settings_edit,"Modifier la playlist",this::editPlaylist);Button more=iconButton(R.drawable.settings_more,"Autres options de la playlist",this::showMoreOptions);playlistActions.addAll(Arrays.asList(refreshButton,testButton,modify,more));for(Button icon:playlistActions){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(px(44),px(44));lp.leftMargin=px(10);titleRow.addView(icon,lp);actions.add(icon);}actionHint=text("",12,MUTED);actionHint.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);LinearLayout.LayoutParams hintParams=new LinearLayout.LayoutParams(-1,px(37));hintParams.bottomMargin=px(8);body.addView(actionHint,hintParams);
        // The third row is tagged for expiry updates. The password row exists only for non-MAC
        // playlists and starts masked. In MAC mode `passwordValue` and `passwordEye` are nulled,
        // so later code skips them.
        row("Serveur",credentials.has("server")?serverLabel():"Non enregistré");row(macForm()?"Adresse MAC":"Identifiant",credentials.optString(macForm()?"mac":"user","Non enregistré"));row("Expiration",PlaylistExpiry.date(credentials)).setTag("playlist-expiry:"+credentials.optString("_id"));requestExpiry(credentials);if(!macForm()){passwordVisible=false;LinearLayout passwordLine=new LinearLayout(this);passwordLine.setGravity(Gravity.CENTER_VERTICAL);passwordLine.setPadding(0,px(6),0,px(6));TextView label=text("Mot de passe",14,MUTED);passwordLine.addView(label,new LinearLayout.LayoutParams(px(145),-2));passwordValue=text(credentials.has("password")?"••••••••":"Non enregistré",15,WHITE);passwordValue.setTag("playlist-password-value");passwordValue.setSingleLine(true);passwordValue.setEllipsize(TextUtils.TruncateAt.END);passwordLine.addView(passwordValue,new LinearLayout.LayoutParams(0,-2,1));passwordEye=iconButton(R.drawable.settings_eye,"Afficher le mot de passe",()->setPasswordVisible(!passwordVisible));passwordLine.addView(passwordEye,new LinearLayout.LayoutParams(px(44),px(44)));body.addView(passwordLine);actions.add(passwordEye);View separator=new View(this);separator.setBackgroundColor(0x254f6858);body.addView(separator,new LinearLayout.LayoutParams(-1,px(1)));}else{passwordValue=null;passwordEye=null;}
        // `accountDetails` starts empty and is filled by a successful connection test.
        connectionStatus=text("Connexion non vérifiée",14,MUTED);connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);connectionStatus.setPadding(0,px(16),0,0);body.addView(connectionStatus);accountDetails=text("",13,MUTED);body.addView(accountDetails);
    }
    /**
     * Shows the stored password or dots; with no stored password the text stays "Non enregistré"
     * either way. Without a password row only the flag changes. If the eye is focused, the hint
     * line is updated to the new description.
     */
    private void setPasswordVisible(boolean visible){passwordVisible=visible;if(passwordValue==null||passwordEye==null)return;passwordValue.setText(visible?credentials.optString("password"):credentials.has("password")?"••••••••":"Non enregistré");passwordEye.setContentDescription(visible?"Masquer le mot de passe":"Afficher le mot de passe");buttonIcon(passwordEye,visible?R.drawable.settings_eye_off:R.drawable.settings_eye);if(passwordEye.hasFocus()&&actionHint!=null)actionHint.setText(passwordEye.getContentDescription());}


    /**
     * The limit is 21,600,000 ms, or 6 × 60 × 60 × 1000. An empty id skips the check. `Set.add`
     * returning false means a request for this id is already pending, so duplicates are dropped.
     */
    private void requestExpiry(JSONObject profile){
        // Account details are re-checked at most every six hours per playlist.
        String id=profile.optString("_id");if(id.isEmpty()||System.currentTimeMillis()-profile.optLong("_account_checked")<21600000L||!expiryRequests.add(id))return;
        // Runs on `accountWorker`, so list cards can be checked two at a time without waiting on
        // `io`.
        accountWorker.execute(()->{
            JSONObject account=null;
            // `onDestroy` calls `shutdownNow`, which interrupts this thread; the flag check skips
            // recording when the activity is going away. Login or store failures leave `account`
            // null.
            try{JSONObject response=XtreamClient.fromProfile(profile).login();if(!Thread.currentThread().isInterrupted())account=PlaylistStore.recordAccount(this,profile,response);}catch(Exception ignored){}
            JSONObject updated=account;
            runOnUiThread(()->{
                // The pending id is cleared before the lifecycle check, so it is cleared even if
                // the activity is finishing.
                expiryRequests.remove(id);if(isDestroyed()||isFinishing())return;
                // The three account keys are copied into the `profile` object the card holds, so
                // later reads of that card see the new date. If that playlist is the one being
                // shown, `credentials` switches to the updated copy.
                if(updated!=null){try{for(String key:new String[]{"_account_checked","_expiry_known","_expires_at"})profile.put(key,updated.get(key));}catch(Exception ignored){}if(credentials!=null&&id.equals(credentials.optString("_id")))credentials=updated;}
                // The view is found by tag, so this works on whichever page now shows this
                // playlist and does nothing when none does. "Non disponible" appears only when
                // this check failed and the playlist was never checked before.
                View view=root.findViewWithTag("playlist-expiry:"+id);if(view instanceof TextView)((TextView)view).setText((listing?"Expiration : ":"")+(updated==null&&profile.optLong("_account_checked")==0?"Non disponible":PlaylistExpiry.date(profile)));
            });
        });
    }
    /**
     * Logs in with the shown playlist's settings on `io`, records the account reply and shows the
     * result.
     */
    private void testConnection(){
        // An invalid profile fails at once, on the UI thread, before any background work.
        // `checkedProfile` pins the profile that was tested, so the reply is recorded against it
        // even if `credentials` changes meanwhile.
        if(busy)return;busy=true;int token=++generation;testButton.setAlpha(.55f);connectionStatus.setText("Vérification de la connexion…");XtreamClient client;try{client=XtreamClient.fromProfile(credentials);}catch(Exception error){busy=false;testButton.setAlpha(1f);connectionStatus.setText(safeError(error));return;}JSONObject checkedProfile=credentials;
        // On success the recorded copy replaces `credentials` and the tagged expiry row is
        // refreshed. Failures show only the filtered message from `safeError`.
        io.execute(()->{try{JSONObject account=client.login();JSONObject fresh=PlaylistStore.recordAccount(this,checkedProfile,account);runOnUiThread(()->{if(!valid(token))return;busy=false;testButton.setEnabled(true);testButton.setAlpha(1f);if(fresh!=null){credentials=fresh;View expiryView=root.findViewWithTag("playlist-expiry:"+fresh.optString("_id"));if(expiryView instanceof TextView)((TextView)expiryView).setText(PlaylistExpiry.date(fresh));}connectionStatus.setText("Connexion réussie");connectionStatus.setTextColor(0xffb9d4b9);JSONObject user=account.optJSONObject("user_info");accountDetails.setText(accountSummary(user));});}catch(Exception error){runOnUiThread(()->{if(!valid(token))return;busy=false;testButton.setEnabled(true);testButton.setAlpha(1f);connectionStatus.setText(safeError(error));connectionStatus.setTextColor(0xffe99483);accountDetails.setText("");});}});
    }
    /**
     * Adds "Connexions : active / max" only when both counts are present; otherwise it returns an
     * empty string.
     */
    private String accountSummary(JSONObject user){if(user==null)return "";List<String>parts=new ArrayList<>();if(user.has("active_cons")&&user.has("max_connections"))parts.add("Connexions : "+user.optString("active_cons")+" / "+user.optString("max_connections"));return TextUtils.join("   ·   ",parts);}

    /**
     * Adds a labelled input to `body` and to `actions`. A `secret` field gets password input and
     * an eye button on its right edge.
     */
    private EditText field(String label,String value,String tag,boolean secret){
        TextView l=text(label,13,MUTED);l.setPadding(0,px(12),0,px(6));body.addView(l);EditText input=new EditText(this);input.setTag(tag);input.setSingleLine(true);input.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(16));input.setTextColor(WHITE);input.setPadding(px(14),0,px(14),0);input.setBackground(shape(0xff17281d,0x606a8573,10));input.setInputType(secret?(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD):(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));input.setText(value);
        // The secret input's right padding of 62 keeps the text clear of the 44-wide eye and its 4
        // margin. Each new password field starts masked.
        if(secret){FrameLayout passwordLine=new FrameLayout(this);body.addView(passwordLine,new LinearLayout.LayoutParams(-1,px(42)));input.setPadding(px(14),0,px(62),0);passwordLine.addView(input,new FrameLayout.LayoutParams(-1,-1));formPasswordVisible=false;formPasswordEye=iconButton(R.drawable.settings_eye,"Afficher le mot de passe saisi",()->setFormPasswordVisible(!formPasswordVisible));formPasswordEye.setTag("playlist-password-eye");FrameLayout.LayoutParams eyeParams=new FrameLayout.LayoutParams(px(44),-1,Gravity.CENTER_VERTICAL|Gravity.RIGHT);eyeParams.rightMargin=px(4);passwordLine.addView(formPasswordEye,eyeParams);}else body.addView(input,new LinearLayout.LayoutParams(-1,px(42)));actions.add(input);if(secret)actions.add(formPasswordEye);return input;
    }
    /**
     * Changing the transformation resets the cursor, so the selection is saved first and restored,
     * clamped to the text length. A cursor at 5 in a 6-character password stays at 5.
     */
    private void setFormPasswordVisible(boolean visible){formPasswordVisible=visible;if(passwordInput==null||formPasswordEye==null)return;int start=passwordInput.getSelectionStart(),end=passwordInput.getSelectionEnd();passwordInput.setTransformationMethod(visible?HideReturnsTransformationMethod.getInstance():PasswordTransformationMethod.getInstance());if(start>=0&&end>=0){passwordInput.setSelection(Math.min(start,passwordInput.length()),Math.min(end,passwordInput.length()));}formPasswordEye.setContentDescription(visible?"Masquer le mot de passe saisi":"Afficher le mot de passe saisi");buttonIcon(formPasswordEye,visible?R.drawable.settings_eye_off:R.drawable.settings_eye);}
    /**
     * Builds the add or edit form from `credentials`. It is also called again when the connection
     * type changes.
     */
    private void editPlaylist(){
        // `storedProfile` is captured only on the first build of an edit session, so rebuilds
        // after a type switch keep the original for cancel and change detection.
        generation++;busy=false;if(!editing)storedProfile=credentials;editing=true;listing=false;body.removeAllViews();actions.clear();playlistActions.clear();scroll.scrollTo(0,0);if(onboarding){TextView title=text("Bienvenue sur Loomi.",34,WHITE);title.setTypeface(null,Typeface.BOLD);body.addView(title);TextView helper=text("Ajoutez votre playlist pour retrouver vos chaînes, films et séries.",15,MUTED);helper.setPadding(0,px(8),0,px(12));body.addView(helper);}else heading(adding?"Ajouter une playlist":"Modifier la playlist","");
        // The type buttons highlight the mode from `macForm()`, and their focus listener re-reads
        // it on each change.
        LinearLayout typeRow=new LinearLayout(this);LinearLayout.LayoutParams trp=new LinearLayout.LayoutParams(-2,px(42));trp.topMargin=px(16);trp.bottomMargin=px(12);body.addView(typeRow,trp);xtreamType=button("Xtream Codes",()->changeConnectionType(false));macType=button("Portail MAC",()->changeConnectionType(true));xtreamType.setContentDescription("Connexion Xtream Codes");macType.setContentDescription("Connexion Portail MAC");for(Button type:Arrays.asList(xtreamType,macType)){boolean selected=type==(macForm()?macType:xtreamType);type.setBackground(shape(selected?0xffa22c29:0xff203127,0,12));type.setOnFocusChangeListener((v,f)->{boolean selectedNow=type==(macForm()?macType:xtreamType);type.setTextColor(f?BG:WHITE);type.setBackground(shape(f?WHITE:selectedNow?0xffa22c29:0xff203127,0,12));});LinearLayout.LayoutParams typeParams=new LinearLayout.LayoutParams(px(185),-1);typeParams.rightMargin=px(10);typeRow.addView(type,typeParams);} 
        // When adding, `body` is temporarily pointed at the left column so `field()` fills it
        // beside the phone card, and it is restored at the end. The name is limited to 50
        // characters. A new MAC playlist gets a generate button: the MAC field is moved into a row
        // at its old index with the button beside it.
        LinearLayout pageBody=body;if(adding){LinearLayout columns=new LinearLayout(this);columns.setGravity(Gravity.TOP);body.addView(columns,new LinearLayout.LayoutParams(-1,-2));LinearLayout manual=new LinearLayout(this);manual.setOrientation(LinearLayout.VERTICAL);columns.addView(manual,new LinearLayout.LayoutParams(0,-2,1));LinearLayout portal=playlistPortal();LinearLayout.LayoutParams portalParams=new LinearLayout.LayoutParams(px(onboarding?260:224),-2);portalParams.leftMargin=px(onboarding?40:28);portalParams.topMargin=px(16);columns.addView(portal,portalParams);body=manual;}nameInput=field("Nom de la playlist",credentials.optString("name",adding?"":"Ma playlist"),"playlist-name",false);nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});serverInput=field(macForm()?"Adresse du portail":"Adresse du serveur",credentials.optString("server"),"playlist-server",false);serverInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);userInput=field(macForm()?"Adresse MAC":"Identifiant",credentials.optString(macForm()?"mac":"user"),macForm()?"playlist-mac":"playlist-user",false);generateMac=null;if(macForm()&&adding){int userIndex=body.indexOfChild(userInput);body.removeView(userInput);LinearLayout macLine=new LinearLayout(this);body.addView(macLine,userIndex,new LinearLayout.LayoutParams(-1,px(42)));macLine.addView(userInput,new LinearLayout.LayoutParams(0,-1,1));generateMac=button("Générer",this::generateMacAddress);generateMac.setContentDescription("Générer une MAC");generateMac.setTag("playlist-generate-mac");LinearLayout.LayoutParams generateParams=new LinearLayout.LayoutParams(px(130),-1);generateParams.leftMargin=px(10);macLine.addView(generateMac,generateParams);actions.add(generateMac);}
        // In MAC mode the password is an empty detached field, so save and re-enable code can
        // treat all four inputs alike.
        if(macForm()){passwordInput=new EditText(this);formPasswordEye=null;}else passwordInput=field("Mot de passe",credentials.optString("password"),"playlist-password",true);
        connectionStatus=text(onboarding?"Vos informations de connexion seront vérifiées avant de continuer.":"Les changements de connexion seront vérifiés avant enregistrement.",13,MUTED);connectionStatus.setPadding(0,px(14),0,0);connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);body.addView(connectionStatus);
        // Onboarding relabels the two buttons and makes save red. Cancel comes before save in
        // `actions`. A new MAC playlist with an empty MAC field gets one generated at once, and
        // focus starts on the name.
        LinearLayout line=new LinearLayout(this);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,px(43));lp.topMargin=px(16);body.addView(line,lp);saveButton=button(onboarding?"Se connecter":"Enregistrer",this::savePlaylist);cancelButton=button(onboarding?"Quitter":"Annuler",this::cancelEdit);if(onboarding){saveButton.setBackground(shape(0xffa22c29,0,12));saveButton.setOnFocusChangeListener((v,focused)->{saveButton.setBackground(shape(focused?WHITE:0xffa22c29,0,12));saveButton.setTextColor(focused?BG:WHITE);});}line.addView(cancelButton,new LinearLayout.LayoutParams(px(180),-1));LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(px(180),-1);slp.leftMargin=px(12);line.addView(saveButton,slp);actions.add(cancelButton);actions.add(saveButton);body=pageBody;if(macForm()&&adding&&userInput.getText().toString().trim().isEmpty())generateMacAddress();nameInput.requestFocus();
    }
    /**
     * Fills the MAC field with a new address. It runs only while adding in MAC mode with no
     * operation running.
     */
    private void generateMacAddress(){
        if(busy||!adding||!macForm())return;
        // The field's current text and every stored playlist's MAC are passed as used values, so
        // the generator can avoid them. Any error leaves the field as it was and shows a retry
        // message.
        try{Set<String> used=new HashSet<>();used.add(userInput.getText().toString());JSONArray playlists=PlaylistStore.all(this);for(int i=0;i<playlists.length();i++)used.add(playlists.getJSONObject(i).optString("mac"));userInput.setText(MacAddressGenerator.generate(used));userInput.setSelection(userInput.length());}catch(Exception error){connectionStatus.setText("Impossible de générer une nouvelle MAC. Réessayez.");}
    }
    /**
     * Switches the form between the two connection types without losing typed values.
     */
    private void changeConnectionType(boolean selectMac){
        // The typed values are written into a copy of credentials before the rebuild, because
        // editPlaylist fills every field from credentials. Without this, switching type would wipe
        // what the user entered; storedProfile keeps the saved playlist. Focus is moved back to the
        // chosen type button after editPlaylist has put it on the name field.
        if(busy||selectMac==macForm())return;try{credentials=new JSONObject(credentials.toString());credentials.put("name",nameInput.getText().toString()).put("server",serverInput.getText().toString());if(macForm())credentials.put("mac",userInput.getText().toString());else credentials.put("user",userInput.getText().toString()).put("password",passwordInput.getText().toString());credentials.put("connection_type",selectMac?"stalker":"xtream");}catch(JSONException ignored){return;}editPlaylist();(selectMac?macType:xtreamType).requestFocus();
    }
    /**
     * Builds a static, non-focusable card with a title, a hint, a QR image and notices. It runs no
     * actions.
     */
    private LinearLayout playlistPortal(){
        LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER_HORIZONTAL);card.setPadding(px(18),px(22),px(18),px(20));card.setBackground(shape(0xff17271d,0x35566c5d,18));card.setTag("playlist-portal-preview");TextView title=text("Avec votre téléphone",18,WHITE);title.setTypeface(null,Typeface.BOLD);title.setGravity(Gravity.CENTER);card.addView(title,new LinearLayout.LayoutParams(-1,-2));TextView hint=text("Le futur portail vous permettra de saisir vos informations depuis votre téléphone.",13,MUTED);hint.setGravity(Gravity.CENTER);hint.setPadding(0,px(10),0,px(18));card.addView(hint);ImageView qr=new ImageView(this);qr.setImageResource(R.drawable.playlist_portal_qr);qr.setContentDescription("QR de démonstration vers example.com. Le portail de connexion n’est pas encore disponible.");card.addView(qr,new LinearLayout.LayoutParams(px(180),px(180)));TextView soon=text("PORTAIL BIENTÔT DISPONIBLE",10,0xffd9b7b0);soon.setGravity(Gravity.CENTER);soon.setPadding(0,px(18),0,px(10));card.addView(soon);TextView warning=text("Code de démonstration · example.com\nAucune connexion n’est transmise.",11,MUTED);warning.setGravity(Gravity.CENTER);card.addView(warning);return card;
    }
    /**
     * Validates and saves the form, logging in first only when connection settings changed.
     */
    private void savePlaylist(){
        // The trimmed name must be set; the password is kept untrimmed. The candidate keeps the
        // existing `_id` or gets a new UUID. MAC mode normalises the MAC, rebuilds the server as
        // the portal base plus "/c/" and drops user and password; otherwise any MAC is dropped.
        // Example: renaming an existing playlist leaves type, server, MAC, user and password equal
        // to `storedProfile`, so `changed` is false, no login runs and the save is immediate. An
        // active or onboarding playlist whose connection changed restarts the session; other saves
        // reopen the details.
        if(busy)return;String name=nameInput.getText().toString().trim(),server=serverInput.getText().toString().trim(),user=userInput.getText().toString().trim(),password=passwordInput.getText().toString();if(name.isEmpty()){connectionStatus.setText("Donnez un nom à cette playlist.");nameInput.requestFocus();return;}JSONObject candidate;XtreamClient client;try{candidate=new JSONObject(credentials.toString());candidate.put("name",name).put("server",server).put("connection_type",macForm()?"stalker":"xtream").put("_id",credentials.optString("_id",UUID.randomUUID().toString()));if(macForm()){candidate.put("mac",StalkerClient.normalizeMac(user)).put("server",StalkerClient.portalBase(server)+"/c/");candidate.remove("user");candidate.remove("password");}else{candidate.put("user",user).put("password",password);candidate.remove("mac");}client=XtreamClient.fromProfile(candidate);}catch(Exception error){connectionStatus.setText(safeError(error));return;}boolean updatingExisting=!adding,textOnlyChange=!adding&&candidate.optString("connection_type").equals(storedProfile.optString("connection_type","xtream"))&&candidate.optString("server").equals(storedProfile.optString("server"))&&candidate.optString("mac").equals(storedProfile.optString("mac"))&&candidate.optString("user").equals(storedProfile.optString("user"))&&password.equals(storedProfile.optString("password")),wasActive=updatingExisting&&activePlaylist(),replaceActive=onboarding||wasActive,changed=!textOnlyChange;hideKeyboard();busy=true;int token=++generation;saveButton.setAlpha(.55f);connectionStatus.setText(changed?"Vérification avant enregistrement…":"Enregistrement…");for(View field:new View[]{nameInput,serverInput,userInput,passwordInput})field.setEnabled(false);io.execute(()->{try{JSONObject verified=changed?client.login():null;if(Thread.currentThread().isInterrupted())return;runOnUiThread(()->{if(!valid(token))return;JSONObject account=candidate;try{if(verified!=null)account=PlaylistExpiry.withAccount(account,verified);credentials=PlaylistStore.save(this,account,replaceActive);}catch(Exception error){saveFailed(token,safeError(error));return;}busy=false;adding=false;if(onboarding||(changed&&replaceActive))connectSession(client,credentials);else{openPlaylist(credentials,true);FavoriteNotice.show(this,updatingExisting?"Playlist enregistrée":"Playlist ajoutée");}});}catch(Exception error){runOnUiThread(()->saveFailed(token,safeError(error)));}});
    }
    /**
     * Restores the form after a failed save, unless a newer page or operation took over.
     */
    private void saveFailed(int token,String message){if(!valid(token))return;busy=false;saveButton.setAlpha(1f);for(View field:new View[]{nameInput,serverInput,userInput,passwordInput})field.setEnabled(true);connectionStatus.setText(message);}
    /**
     * Onboarding cancel closes the whole task. A new playlist returns to the list, and an edit
     * returns to the details of the pre-edit profile.
     */
    private void cancelEdit(){if(onboarding){finishAffinity();return;}if(adding)showSection(0,true);else openPlaylist(storedProfile,true);}
    /**
     * Makes the shown playlist active after a login check.
     */
    private void activatePlaylist(){
        if(busy)return;JSONObject candidate=credentials;XtreamClient client;try{client=XtreamClient.fromProfile(candidate);}catch(Exception error){connectionStatus.setText(safeError(error));return;}busy=true;int token=++generation;connectionStatus.setVisibility(View.VISIBLE);connectionStatus.setTextColor(MUTED);connectionStatus.setText("Connexion à cette playlist…");
        // The account reply is merged into the profile before it is stored as active, and the
        // session switch happens only if the store call succeeds.
        io.execute(()->{try{JSONObject account=client.login();runOnUiThread(()->{if(!valid(token))return;try{JSONObject active=PlaylistStore.save(this,PlaylistExpiry.withAccount(candidate,account),true);busy=false;connectSession(client,active);}catch(Exception error){busy=false;connectionStatus.setText(safeError(error));}});}catch(Exception error){runOnUiThread(()->{if(!valid(token))return;busy=false;connectionStatus.setText(safeError(error));connectionStatus.setTextColor(0xffe99483);});}});
    }
    /**
     * Replaces the global session with the new client and scope, then restarts at the home screen.
     */
    private void connectSession(XtreamClient client,JSONObject active){
        // The scope is computed before `Session.clear()`, so a failure there leaves the old
        // session untouched. NEW_TASK with CLEAR_TASK removes every older screen, including this
        // one, which also finishes itself.
        try{String activeScope=PlaylistStore.scope(active);Session.clear();Session.client=client;Session.scope=activeScope;startActivity(new Intent(this,HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));finish();}catch(Exception error){connectionStatus.setText("Impossible d’ouvrir la playlist.");}
    }

    /**
     * Passes through only messages known to be written for users, so raw exception text never
     * reaches the screen.
     */
    private String safeError(Exception error){
        String message=error.getMessage();if("Connexion impossible. Vérifiez les informations saisies, notamment l’adresse du serveur et le port. Vérifiez aussi Internet ; le serveur peut être temporairement indisponible.".equals(message)||"Adresse du serveur introuvable. Vérifiez l’adresse saisie et votre connexion Internet.".equals(message))return message;
        // Any IllegalArgumentException with a message is shown as is, as are messages with the
        // three portal prefixes and the exact messages listed below.
        if(error instanceof IllegalArgumentException&&message!=null)return message;
        if(message!=null&&(message.startsWith("Accès au portail")||message.startsWith("Le portail")||message.startsWith("Catégories du portail")))return message;if("Identifiants refusés par le serveur.".equals(message)||"Abonnement inactif ou expiré.".equals(message)||"Serveur et identifiants requis.".equals(message)||"Adresse invalide : utilisez http:// ou https:// suivi du serveur et du port.".equals(message)||"Le serveur ne répond pas à temps. Réessayez.".equals(message)||"Serveur introuvable. Vérifiez son adresse et le réseau.".equals(message)||"Cette connexion est déjà enregistrée dans une autre playlist.".equals(message)||"Enregistrement impossible.".equals(message))return message;
        // Everything else, including a null message, becomes one generic retry line.
        return "Connexion impossible. Vérifiez le serveur et réessayez.";
    }
    /**
     * Example: a test starts with `generation` 5, and the user then opens another section (6), so
     * the test's callback is dropped. A finishing activity or a changed session scope also rejects
     * it.
     */
    private boolean valid(int token){return !isFinishing()&&!isDestroyed()&&token==generation&&Objects.equals(scope,Session.scope);}

    /**
     * Refreshes catalogs with the session client. It is reached only from the active playlist's
     * first icon, so `playlistActions.get(0)` is that icon.
     */
    private void refreshPlaylist(){
        if(busy)return;busy=true;int token=++generation;playlistActions.get(0).setAlpha(.55f);connectionStatus.setText("Actualisation en cours…");accountDetails.setText("");XtreamClient client=Session.client;
        // Progress lines replace the status text while the token is current. Success sets
        // `catalogUpdated` and an OK result; failure shows a fixed retry message.
        io.execute(()->{try{PlaylistRefresh.update(this,scope,client,message->runOnUiThread(()->{if(valid(token))connectionStatus.setText(message);}));runOnUiThread(()->{if(!valid(token))return;busy=false;catalogUpdated=true;playlistActions.get(0).setAlpha(1f);connectionStatus.setText("Actualisation terminée");connectionStatus.setTextColor(0xffb9d4b9);setResult(RESULT_OK,new Intent().putExtra("catalog_updated",true));});}catch(Exception error){runOnUiThread(()->{if(!valid(token))return;busy=false;playlistActions.get(0).setAlpha(1f);connectionStatus.setText("Actualisation interrompue · Réessayez");connectionStatus.setTextColor(0xffe99483);});}});
    }

    /**
     * Opened from the details icon, with no card to refocus and no pending press release to
     * ignore.
     */
    private void showMoreOptions(){showMoreOptions(null);}
    /**
     * Shows a dialog to use or disconnect, delete, or close the current playlist.
     */
    private void showMoreOptions(View sourceCard){
        // Returns early while busy or while this dialog is already showing. The first option
        // disconnects (after confirming) when the playlist is active, and activates it otherwise.
        // Closing the dialog returns focus to the source card if it is still attached. The window
        // is dimmed to 0.65, and the 400 width is set after `show()`.
        if(busy||moreOptions!=null&&moreOptions.isShowing())return;moreOptions=new NavigationDialog(this);Dialog dialog=moreOptions;LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(px(25),px(22),px(25),px(22));panel.setBackground(shape(0xff17251c,0x50738b7a,20));TextView eyebrow=text("OPTIONS DE LA PLAYLIST",11,MUTED);eyebrow.setLetterSpacing(.10f);panel.addView(eyebrow);TextView title=text(credentials.optString("name","Ma playlist"),23,WHITE);title.setTypeface(null,Typeface.BOLD);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);title.setPadding(0,px(8),0,px(20));panel.addView(title);
        // When opened by a long press, the release of that press must not trigger the focused option.
        boolean active=activePlaylist();Button connection=button(active?"Déconnecter cette playlist":"Utiliser cette playlist",()->{dialog.dismiss();if(active)confirmDisconnect();else activatePlaylist();});panel.addView(connection,new LinearLayout.LayoutParams(-1,px(44)));Button delete=button("Supprimer cette playlist",()->{dialog.dismiss();confirmRemove();});LinearLayout.LayoutParams deleteParams=new LinearLayout.LayoutParams(-1,px(44));deleteParams.topMargin=px(10);panel.addView(delete,deleteParams);Button cancel=button("Fermer",dialog::dismiss);LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(-1,px(44));cancelParams.topMargin=px(10);panel.addView(cancel,cancelParams);boolean[] ignoreOpeningRelease={sourceCard!=null};dialog.setOnKeyListener((keyDialog,keyCode,event)->{if((keyCode!=KeyEvent.KEYCODE_DPAD_CENTER&&keyCode!=KeyEvent.KEYCODE_ENTER))return false;if(ignoreOpeningRelease[0]&&event.getAction()==KeyEvent.ACTION_UP){ignoreOpeningRelease[0]=false;return true;}if(event.getAction()==KeyEvent.ACTION_DOWN)ignoreOpeningRelease[0]=false;return false;});dialog.setOnDismissListener(dismissed->{if(sourceCard!=null&&sourceCard.isAttachedToWindow())sourceCard.requestFocus();});dialog.setContentView(panel);Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams lp=window.getAttributes();lp.dimAmount=.65f;window.setAttributes(lp);}dialog.show();if(window!=null)window.setLayout(px(400),ViewGroup.LayoutParams.WRAP_CONTENT);connection.requestFocusFromTouch();}


    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    private void hideKeyboard(){
        View focused=getCurrentFocus();
        if(focused!=null){
            InputMethodManager keyboard=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if(keyboard!=null)keyboard.hideSoftInputFromWindow(focused.getWindowToken(),0);
        }
    }

    /**
     * If forgetting the active credentials fails, the status line is made visible (it is hidden on
     * the list) and nothing else changes. On success the session is cleared and the app restarts
     * at the main screen with a fresh task.
     */
    private void confirmDisconnect(){confirmAction("Déconnecter cette playlist ?","Vos playlists, favoris et historiques restent enregistrés.","Déconnecter",()->{try{CredentialStore.forgetActive(this);}catch(Exception error){connectionStatus.setVisibility(View.VISIBLE);connectionStatus.setText("Déconnexion impossible. Réessayez.");return;}Session.clear();startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));finish();});}

    /**
     * The id and active flag are read when the dialog opens, so the confirm action uses them even
     * if `credentials` changes later. Removing the active playlist also ends the session and
     * restarts the main screen; otherwise the list is rebuilt.
     */
    private void confirmRemove(){
        String id=credentials.optString("_id");boolean active=activePlaylist();confirmAction("Supprimer cette playlist ?","Cette connexion sera retirée de l’appareil."+(active?" La playlist active sera déconnectée.":"")+" Les autres playlists, favoris et historiques sont conservés.","Supprimer",()->{try{PlaylistStore.remove(this,id);if(active){Session.clear();startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));finish();}else showSection(0,true);}catch(Exception error){connectionStatus.setVisibility(View.VISIBLE);connectionStatus.setText("Suppression impossible. Réessayez.");}});
    }

    /**
     * Shows a yes/no dialog; `action` runs after the dialog closes. Only one confirmation shows at
     * a time.
     */
    private void confirmAction(String title,String message,String primary,Runnable action){
        // Child 2 is the cancel button (after the title and the text), so an accidental OK press
        // dismisses the dialog rather than running the action.
        if(confirmation!=null&&confirmation.isShowing())return;confirmation=new NavigationDialog(this);LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(px(28),px(25),px(28),px(25));content.setBackground(shape(0xff17251c,0x50738b7a,20));TextView headingText=text(title,22,WHITE);headingText.setTypeface(null,Typeface.BOLD);content.addView(headingText);TextView description=text(message,14,MUTED);description.setPadding(0,px(14),0,px(20));content.addView(description);Button cancel=button("Annuler",()->confirmation.dismiss());content.addView(cancel,new LinearLayout.LayoutParams(-1,px(44)));Button confirm=button(primary,()->{confirmation.dismiss();action.run();});LinearLayout.LayoutParams confirmParams=new LinearLayout.LayoutParams(-1,px(44));confirmParams.topMargin=px(10);content.addView(confirm,confirmParams);confirmation.setContentView(content);Window window=confirmation.getWindow();if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent);window.setLayout(px(470),ViewGroup.LayoutParams.WRAP_CONTENT);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams lp=window.getAttributes();lp.dimAmount=.65f;window.setAttributes(lp);}confirmation.show();content.getChildAt(2).requestFocus();}

    /**
     * While editing, focus on any form control is routed through formKey, the same graph used
     * for onboarding.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){if(onboarding)return formKey(event)||super.dispatchKeyEvent(event);if(editing&&(getCurrentFocus()==xtreamType||getCurrentFocus()==macType||getCurrentFocus()==generateMac||getCurrentFocus()==nameInput||getCurrentFocus()==serverInput||getCurrentFocus()==userInput||getCurrentFocus()==passwordInput||getCurrentFocus()==formPasswordEye||getCurrentFocus()==saveButton||getCurrentFocus()==cancelButton))return formKey(event)||super.dispatchKeyEvent(event);
        // Finds which rail entry, if any, holds focus; -1 means focus is in the body.
        View focused=getCurrentFocus();int code=event.getKeyCode();int sidebarIndex=navigation.indexOf(focused);
        if(editing&&focused==formPasswordEye&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)){if(event.getAction()==KeyEvent.ACTION_DOWN){if(code==KeyEvent.KEYCODE_DPAD_LEFT)passwordInput.requestFocus();else if(code==KeyEvent.KEYCODE_DPAD_UP)userInput.requestFocus();else if(code==KeyEvent.KEYCODE_DPAD_DOWN)saveButton.requestFocus();}return true;}
        if(editing&&(focused==saveButton||focused==cancelButton)&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)){if(event.getAction()==KeyEvent.ACTION_DOWN)(code==KeyEvent.KEYCODE_DPAD_RIGHT?saveButton:focused==saveButton?cancelButton:navigation.get(section)).requestFocus();return true;}
        // On the list, left returns to the rail and right opens the card. Up goes to the previous
        // card, or to the add button (`actions[0]`) from the first card. Down goes to the next
        // card and stops at the last one.
        int sourceIndex=sourceCards.indexOf(focused);if(section==0&&listing&&sourceIndex>=0&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)){if(event.getAction()==KeyEvent.ACTION_DOWN){if(code==KeyEvent.KEYCODE_DPAD_LEFT)navigation.get(section).requestFocus();else if(code==KeyEvent.KEYCODE_DPAD_RIGHT)sourceCards.get(sourceIndex).performClick();else if(code==KeyEvent.KEYCODE_DPAD_UP){(sourceIndex==0?actions.get(0):sourceCards.get(sourceIndex-1)).requestFocus();}else if(sourceIndex+1<sourceCards.size())sourceCards.get(sourceIndex+1).requestFocus();}return true;}
        // On the details page the password eye sends up to the first icon, while down and right
        // are swallowed. Left falls through to the rule that returns focus to the rail.
        int actionIndex=playlistActions.indexOf(focused);if(!editing&&!listing&&section==0&&focused==passwordEye){if(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN||code==KeyEvent.KEYCODE_DPAD_RIGHT){if(event.getAction()==KeyEvent.ACTION_DOWN&&code==KeyEvent.KEYCODE_DPAD_UP&&!playlistActions.isEmpty())playlistActions.get(0).requestFocus();return true;}}
        // In the icon row, left steps back and goes to the rail from the first icon. Right steps
        // forward and stops at the last icon, up gets default handling, and down goes to the
        // password eye when one exists.
        if(!editing&&section==0&&actionIndex>=0&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)){if(event.getAction()==KeyEvent.ACTION_DOWN){if(code==KeyEvent.KEYCODE_DPAD_LEFT)(actionIndex==0?navigation.get(section):playlistActions.get(actionIndex-1)).requestFocus();else if(code==KeyEvent.KEYCODE_DPAD_RIGHT)playlistActions.get(Math.min(playlistActions.size()-1,actionIndex+1)).requestFocus();else if(code==KeyEvent.KEYCODE_DPAD_UP)return super.dispatchKeyEvent(event);else if(code==KeyEvent.KEYCODE_DPAD_DOWN&&passwordEye!=null)passwordEye.requestFocus();}return true;}
        // Up and down on the rail move one entry, clamped, so down from index 7 stays at 7. Right
        // opens that section with focus, and left is swallowed.
        if(sidebarIndex>=0&&(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN||code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)){if(event.getAction()==KeyEvent.ACTION_DOWN){if(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)navigation.get(Math.max(0,Math.min(navigation.size()-1,sidebarIndex+(code==KeyEvent.KEYCODE_DPAD_DOWN?1:-1)))).requestFocus();else if(code==KeyEvent.KEYCODE_DPAD_RIGHT)showSection(sidebarIndex,true);}return true;}
        // Any other left press outside a text field returns to the current section's rail entry.
        if(code==KeyEvent.KEYCODE_DPAD_LEFT&&!(focused instanceof EditText)){if(event.getAction()==KeyEvent.ACTION_DOWN)navigation.get(section).requestFocus();return true;}
        // Keys not handled above, including OK and Back, keep their default handling.
        return super.dispatchKeyEvent(event);
    }
    /**
     * Back quits the app during onboarding, cancels the form while editing, leaves settings from
     * the rail, and otherwise returns focus to the rail. `exitToMain` reports that navigation
     * should open, and that catalogs changed if a refresh succeeded, then finishes.
     */
    @Override public void onBackPressed(){if(onboarding)finishAffinity();else if(editing)cancelEdit();else if(navigation.contains(getCurrentFocus()))exitToMain();else if(section!=0||listing)navigation.get(section).requestFocus();else showSection(0,true);}private void exitToMain(){Intent result=new Intent().putExtra("open_navigation",true);if(catalogUpdated)result.putExtra("catalog_updated",true);setResult(RESULT_OK,result);finish();NavigationMotion.pages(this);}

    /**
     * If another screen switched the session scope while this one was paused, this page shows
     * stale data, so it closes.
     */
    @Override protected void onResume(){super.onResume();if(scope!=null&&!scope.equals(Session.scope))finish();}
    /**
     * Both password displays are masked whenever the screen leaves the foreground.
     */
    @Override protected void onPause(){setPasswordVisible(false);setFormPasswordVisible(false);super.onPause();}
    /**
     * Bumping `generation` makes every pending callback fail `valid()`. `shutdownNow` interrupts
     * running work, which the interruption checks in the expiry check and in the save watch for.
     * Open dialogs are dismissed so their windows do not outlive the activity.
     */
    @Override protected void onDestroy(){generation++;io.shutdownNow();accountWorker.shutdownNow();if(confirmation!=null)confirmation.dismiss();if(moreOptions!=null)moreOptions.dismiss();super.onDestroy();}
}
