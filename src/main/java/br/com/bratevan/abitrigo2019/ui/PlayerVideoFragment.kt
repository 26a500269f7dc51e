/*
 * Plays an advertisement video, whose URL arrives in the "urlAnuncio" argument, full screen in an
 * ExoPlayer view, then leaves by popping the "telaprincipal" back stack entry when the video ends
 * or the user skips. onCreateView builds the player, restores the saved position, progress and
 * countdown, and registers a listener. When that listener sees the READY state, it starts two
 * Handler loops: one refreshes the progress bar every 100 ms, and the other counts down the
 * seconds before the skip button works. The lifecycle methods share the resume fields: onPause
 * captures them, onSaveInstanceState writes them to the bundle, and onDestroy releases the player
 * and stops both loops. When the fragment is opened from ExpositoresFragment, tapping the video
 * opens the matching exhibitor's details.
 */
package br.com.bratevan.abitrigo2019.ui

import androidx.fragment.app.FragmentManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.anuncio_viewvideo.view.*

class PlayerVideoFragment : Fragment(), Player.EventListener {

    // Built in onCreateView, which first releases any earlier instance, and released in onDestroy.
    var player: SimpleExoPlayer? = null
    // Starting value of the skip countdown in seconds, and also the snapshot of contagem taken in
    // onPause or on a repeated READY event.
    var contagemVideo = 5
    // Live countdown that the timer runnable decrements once per second. It goes from
    // contagemVideo down to -1, and a negative value means the skip button is already active.
    var contagem: Int = 0
    private lateinit var mcontext: Context
    private lateinit var rootView: View
    // Window, position in ms, and progress percent captured in onPause and reused when the view is
    // built again.
    var mResumeWindow: Int = 0
    var mResumePosition: Int = 0
    var mResumeProgress: Int = 0
    // Handler and runnable of the countdown, kept as fields so that a later READY event and
    // onDestroy can cancel them.
    var mhandler: Handler? = null
    var mrunnable: Runnable? = null
    // Handler of the progress loop, replaced on each READY event after its pending callbacks are
    // cleared.
    private var progressHandler: Handler? = null

    override fun onPause() {
        super.onPause()
        if (player != null) {
            mResumeWindow = player!!.currentWindowIndex
            mResumeProgress = rootView.progressBar.progress
            // contentPosition is clamped to at least 0 before it is narrowed to Int.
            mResumePosition = Math.max(0L, player!!.contentPosition).toInt()
            // Keeps the countdown where it stopped, so the next READY event resumes from this
            // value and does not start again at 5.
            contagemVideo = contagem
            // The player is paused here and resumes in onResume. If the view is built again, a new
            // player is created and seeks to the saved window and position.
            player!!.playWhenReady = false   // Pausa o vídeo

        }
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe-call, because player stays null if onCreateView never ran.
        player?.release()
        // This stops the countdown and the progress loop so they do not touch views after the
        // fragment is gone.
        mhandler?.removeCallbacks(mrunnable)
        // Passing null removes every pending callback of the progress handler, including the
        // self-reposting loop.
        progressHandler?.removeCallbacksAndMessages(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onCreateView. STATE_RESUME_WINDOW is written, but
        // the restore path reads only position, progress and CONTAGEM.
        outState.putInt("STATE_RESUME_POSITION", mResumePosition)
        outState.putInt("STATE_RESUME_PROGRESS", mResumeProgress)
        outState.putInt("STATE_RESUME_WINDOW", mResumeWindow)
        outState.putInt("CONTAGEM", contagem)
        super.onSaveInstanceState(outState)
    }

    // Clears the flag that onCreateView sets to true and always returns true.
    fun clicouBotaoVoltar() : Boolean {
        MeuSingleton.getInstance().appFoiParaBackground = false
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Removes every item, so no options menu shows over the video. setHasOptionsMenu(true) in
        // onCreateView is what makes this callback run.
        menu.clear()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.anuncio_viewvideo, container, false)
        // Throws if the fragment is not attached to an activity.
        mcontext = activity!!

        setHasOptionsMenu(true)

        MeuSingleton.getInstance().appFoiParaBackground = true

        //Esconde a toolbar da AtividadePrincipal
        (activity as AtividadePrincipal).toolbar!!
            .visibility = View.GONE

        // Muda a orientação para o sensor
        (activity as AtividadePrincipal).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)

        // Tempo do bt Pular
        rootView.btPularVideo.text = getString(R.string.segundos, 5)

        // Pega a URL do anúncio dos argumentos
        val uri = Uri.parse(arguments!!.getString("urlAnuncio"))


        // 1. Create a default TrackSelector
        val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // 2. Create the player
        player?.release()
        // Any previous player is released just above, so that building the view again after a
        // return from the back stack leaves only one live instance.
        player = SimpleExoPlayer.Builder(mcontext).setTrackSelector(trackSelector).build()


        rootView.videoView!!.setPlayer(player)

        // Set before prepare, so playback starts as soon as the source is ready.
        player!!.playWhenReady = true

        // Measures bandwidth during playback.
        val bandwidthMeter = DefaultBandwidthMeter()
        // Produces DataSource instances through which media data is loaded.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(mcontext,
            Util.getUserAgent(mcontext, getString(R.string.app_name)), bandwidthMeter)
        // This is the MediaSource representing the media to be played.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uri!!)
        // Prepare the player with the source.
        player!!.prepare(videoSource)


        // Hides the playback controls, so the user can't seek and has only the skip and sound
        // buttons.
        rootView.videoView!!.useController = false

        // Se o argumento for de ExpositoresFragment habilita clique no vídeo
        if (arguments!!.getString("veioDe","") == "ExpositoresFragment") {
            // The listener is on the root view, so a tap anywhere on the screen opens the details.
            rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val dbAdapter = DBAdapter(mcontext)
                    val mapper = ObjectMapper()
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    var listaExpo: List<Expositor> = ArrayList()
                    // The stored Expositores JSON is parsed only when the lookup returns entries,
                    // and the element at index 1 is the one parsed. Unknown JSON properties are
                    // ignored by the configure call above.
                    var listaDoMapper = dbAdapter.buscarJson("Expositores")
                    if (listaDoMapper.isNotEmpty()){
                        listaExpo = mapper.readValue(listaDoMapper[1], object : TypeReference<List<Expositor>>(){})
                    }
                    var expositor = Expositor()
                    // Acha o expositor baseado no vídeo requisitado
                    for (expo in listaExpo) {
                        // Matches the exhibitor by ad URL. If nothing matches, the details screen
                        // gets an empty Expositor().
                        if (expo.urlAnuncio == arguments!!.getString("urlAnuncio")) {
                            expositor = expo
                            break
                        }
                    }
                    // Stops the ad before it is replaced, so the audio does not keep playing
                    // behind the details screen.
                    player!!.stop()
                    val detalhesExpositor = ExpositoresDetalhesFragment()
                    val args = Bundle()

                    args.putParcelable("expo", expositor)
                    args.putString("veioDe", "AnuncioVídeo")
                    detalhesExpositor.arguments = args
                    val fragmentManager = activity!!.supportFragmentManager
                    val ft = fragmentManager.beginTransaction()
                    // The replace is added to the back stack, so Back rebuilds this view. Because
                    // savedInstanceState is then null, playback seeks to the values stored in
                    // onPause.
                    ft.replace(R.id.frame_container, detalhesExpositor )
                    ft.addToBackStack(null)
                    ft.commit()
                }

            })
        }

        rootView.btSom.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // The selected state means muted. The first tap sets the volume to 0 and selects
                // the button, and the second tap sets 1 and deselects it.
                player!!.volume = if (!view!!.isSelected()) 0f else 1f
                view.setSelected(!view.isSelected())
            }

        })



        // Restoring from the bundle seeks only within the current window, but also restores the
        // countdown.
        if (savedInstanceState != null) {
            player!!.seekTo(savedInstanceState.getInt("STATE_RESUME_POSITION").toLong())
            rootView.progressBar.progress = savedInstanceState.getInt("STATE_RESUME_PROGRESS")
            contagemVideo = savedInstanceState.getInt("CONTAGEM")
        } else {
            // On first creation all three fields are 0, so playback starts at the beginning.
            player!!.seekTo(mResumeWindow, mResumePosition.toLong())
            rootView.progressBar.progress = mResumeProgress
        }

        player!!.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                // Hidden on every state change, so the button disappears while buffering and comes
                // back only on READY.
                rootView.btPularVideo.visibility = View.INVISIBLE

                if (playbackState == Player.STATE_READY) {

                    rootView.btPularVideo.visibility = View.VISIBLE
                    rootView.btSom.visibility = View.VISIBLE

                    // READY can fire more than once, for example after buffering. Clearing the old
                    // loops first stops them from stacking, and the countdown keeps its current
                    // value through contagemVideo.
                    progressHandler?.removeCallbacksAndMessages(null)
                    if (mrunnable != null) {
                        mhandler?.removeCallbacks(mrunnable)
                        contagemVideo = contagem
                    }
                    val handler = Handler()
                    progressHandler = handler
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            val videoPosition = player?.currentPosition ?: 0L
                            val videoDuration = player?.duration ?: 0L
                            // Example: at 3000 ms of a 12000 ms video, 3000 * 100 / 12000 gives
                            // 25.
                            rootView.progressBar.progress = (videoPosition * 100 / videoDuration).toInt()
                            handler.postDelayed(this, 100)

                            // The next tick is already posted at this point, so removeCallbacks
                            // cancels it and the loop ends at 100%.
                            if (rootView.progressBar.progress == 100)
                                handler.removeCallbacks(this)
                        }
                    }, 0)

                    // This restarts the countdown from the value kept in onPause, restored from
                    // the bundle or reached before this READY. A value below zero means the skip
                    // button was already active before.
                    contagem = contagemVideo

                    // A countdown that has already run out makes the skip button work at once,
                    // without waiting for the timer.
                    if (contagem < 0) {
                        rootView.btPularVideo.text = getString(R.string.Pularvídeo)
                        rootView.btPularVideo.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                player!!.stop()

                                // POP_BACK_STACK_INCLUSIVE also pops the "telaprincipal" entry,
                                // not just the entries above it.
                                activity!!.supportFragmentManager.popBackStack("telaprincipal", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            }

                        })
                    }

                    // Task para controlar o timer
                    mhandler = Handler()
                    // Starting from 5, this runs at 0, 1, 2, 3, 4 and 5 s. It shows "5" to "2"
                    // through the segundos string, then the one-second text, then at contagem 0
                    // the skip text and its handler. It finally decrements to -1 and cancels
                    // itself.
                    mrunnable = object : Runnable {
                        override fun run() {
                            val btPular = rootView.btPularVideo
                            when (contagem) {
                                0 -> {
                                    btPular.text = getString(R.string.Pularvídeo)
                                    rootView.btPularVideo.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View?) {
                                            player!!.stop()

                                            activity!!.supportFragmentManager.popBackStack("telaprincipal", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                        }

                                    })
                                }
                                1 -> {
                                    btPular.text = getString(R.string.Umsegundo)
                                }
                                else -> {
                                    // Negative values fall here and leave the text unchanged. This
                                    // happens when the countdown was already finished.
                                    if (contagem > 1) {
                                        btPular.text = mcontext.resources.getString(R.string.segundos, contagem)
                                    }
                                }
                            }
                            // The decrement comes before the repost, so the check below sees the
                            // new value. After the 0 case, contagem becomes -1 and the just-posted
                            // tick is removed.
                            contagem--
                            mhandler!!.postDelayed(this, 1000)

                            // Para a task
                            if (contagem < 0) mhandler!!.removeCallbacks(this)
                        }
                    }
                    // The first tick runs at once, so the initial seconds text is set as soon as
                    // playback is ready.
                    mhandler!!.postDelayed(mrunnable, 0)

                } else if (playbackState == Player.STATE_ENDED) {
                    // When the video ends, the fragment leaves the same way as the skip button
                    // does.
                    activity!!.supportFragmentManager.popBackStack("telaprincipal", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

        })


        // Returned view whose listeners and player binding were all set up above.
        return rootView
    }

}
