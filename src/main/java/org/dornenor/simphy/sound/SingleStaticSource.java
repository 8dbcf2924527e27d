package org.dornenor.simphy.sound;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;
import com.jogamp.openal.ALFactory;
import com.jogamp.openal.util.ALut;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.dornenor.simphy.SimphyFrame;

/**
 * Example OpenAL program that sets up a single source to emit sound from a 
 * single buffer.
 */
public class SingleStaticSource {

    /** interface to OpenAL audio methods */
    private AL alApi;
    /** buffers hold sound data */
    private int buffers[] = new int[1];
    /** sources are points emitting sound */
    private int sources[] = new int[1];
    /** position of the source sound */
    private float sourcePos[] = { 0.0f, 0.0f, 0.0f };
    /** velocity of the source sound */
    private float sourceVel[] = { 0.0f, 0.0f, 0.0f };
    /** position of the listener */
    private float listenerPos[] = { 0.0f, 0.0f, 0.0f };
    /** velocity of the listener */
    private float listenerVel[] = { 0.0f, 0.0f, 0.0f };
    /** orientation of the listener (first 3 elements are "at", second 3 are "up") */
    private float listenerOri[] = { 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f };
    
    /**
     * Set only after the source and listener are fully set up, so a failed attempt leaves it false
     * and the next call to initAl tries again.
     */
    private boolean initialised = false;
    
    /**
     * Construct and run the example
     */
    public SingleStaticSource(final boolean guiMode) {
        // Delegates with no container, so a window of its own is opened, with a Quit button.
        this(guiMode, null,true);
    }
    
    /**
     * 
     * Construct and run the example
     * @param container Container to add the JPanel to
     */
    public SingleStaticSource(final boolean guiMode, Container container, boolean showQuitButton) {
        // Console mode initialises OpenAL at once and exits the process if that fails; GUI mode
        // defers initialisation to the first button press.
        if (!guiMode) {
            // initialize ALUT with default device
            if (!initAl()) System.exit(1);
            
            // One-element buffer for a single character; it starts as '\0', so the loop is always
            // entered and ends once 'q' has been read or standard input has ended.
            char userInput[] = new char[1];
            while (userInput[0] != 'q') {
                try {
                    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));    
                    if (SimphyFrame.debugMode) System.out.println("Press a key and hit ENTER: \n'p' to play, 's' to stop, 'h' to pause and 'q' to quit");
                    // Reads one character per pass; any other character, including the newline
                    // left by ENTER, falls to the default case and is ignored.
                    if (stdin.read(userInput) == -1) userInput[0] = 'q';
                    switch(userInput[0]) {
                        case 'p' :
                            alApi.alSourcePlay(sources[0]);
                            break;
                        case 's' :
                            alApi.alSourceStop(sources[0]);
                            break;
                        case 'h' :
                            alApi.alSourcePause(sources[0]);
                            break;
                        case 'q' :
                            // Releases the buffer and source; the loop then ends because the
                            // character read was 'q'.
                            cleanup();
                            break;
                        default : 
                            break;
                    }
                } 
                catch (IOException exception) {
                    System.exit(1);
                }
            }
        }
        else {
            // A frame is created only when no container is given; otherwise frame stays null and
            // the pack and show steps below are skipped.
            JFrame frame = null;
            if (container == null) {
                frame = new JFrame("Single Static Source - DevMaster OpenAL Lesson 1");
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                container = frame.getContentPane();
            }
            
            JPanel buttonPanel = new JPanel();
            // One row each for play, stop and pause, plus a fourth row when the Quit button is
            // shown.
            buttonPanel.setLayout(new GridLayout(showQuitButton ? 4 : 3, 1));
            
            JButton playBtn = new JButton("Play sound");
            playBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each button initialises OpenAL on its first press, and only then; a
                        // failure exits the whole process.
                        if (!initAl()) System.exit(1);
                        alApi.alSourcePlay(sources[0]);
                    }});
            buttonPanel.add(playBtn);
            
            JButton stopBtn = new JButton("Stop playing");
            stopBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!initAl()) System.exit(1);
                        alApi.alSourceStop(sources[0]);
                    }});
            buttonPanel.add(stopBtn);
            
            JButton pauseBtn = new JButton("Pause sound");
            pauseBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!initAl()) System.exit(1);
                        alApi.alSourcePause(sources[0]);
                    }});
            buttonPanel.add(pauseBtn);
            
            if (showQuitButton) {
                JButton quitBtn = new JButton("Quit");
                quitBtn.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Initialises first so the buffer and source exist before cleanup
                            // deletes them, even when Quit is the first button pressed.
                            if (!initAl()) System.exit(1);
                            cleanup();
                            System.exit(0);
                        }});
                buttonPanel.add(quitBtn);
            }
            
            container.add(buttonPanel);
            
            if (frame != null) {
                frame.pack();
                frame.setVisible(true);
            }
        }
    }
    
    /**
     * Initialise AL-native
     */
    private boolean initAl() {
        if (initialised)
            return true;
        
        try {
            // initialize ALUT with default device
            ALut.alutInit();
                            
            // get a reference to our AL interface
            alApi = ALFactory.getAL();
            // Clears any pending error flag so the checks in setupSource see only errors raised by
            // their own calls.
            alApi.alGetError();
            
        }
        catch (ALException e) {
            e.printStackTrace();
            return false;
        }
        
        try {
            // setupSource reports failures by throwing, and in each case initialised stays false.
            if (setupSource()==AL.AL_FALSE)
                return false;
        }
        catch (ALException e) {
            e.printStackTrace();
            return false;
        }
        
        // set our listener's (ie, user) position and orientation in the world
        setupListener();
        
        initialised = true;
        return true;
    }
    
    /** sets up our sources and their respective buffers */
    private int setupSource()  {
        // One-element arrays serve as out-parameters that alutLoadWAVFile fills in.
        int[] format = new int[1];
        int[] size = new int[1];
        ByteBuffer[] data = new ByteBuffer[1];
        int[] freq = new int[1];
        int[] loop = new int[1];
        
        
        // generate all our buffers right now
        alApi.alGenBuffers(1, buffers, 0);
        if (alApi.alGetError() != AL.AL_NO_ERROR) {
            throw new ALException("Error generating OpenAL buffers");
        }
        // The WAV file is read from the classpath; its loop flag is later applied to AL_LOOPING.
        ALut.alutLoadWAVFile(SingleStaticSource.class.getClassLoader().getResourceAsStream("org/dornenor/simphy/sound/data/FancyPants.wav"), format, data, size, freq, loop);
        // Null data means the file could not be loaded.
        if (data[0]==null) throw new RuntimeException("Error loading WAV file");
        if (SimphyFrame.debugMode) System.out.println("sound size = " + size[0]);
        if (SimphyFrame.debugMode) System.out.println("sound freq = " + freq[0]);
        // The buffer must hold the sound data before it is attached to the source.
        alApi.alBufferData(buffers[0], format[0], data[0], size[0], freq[0]);
        
        // generate all our sources now
        alApi.alGenSources(1,sources,0);
        if (alApi.alGetError() != AL.AL_NO_ERROR) {
            throw new ALException("Error generating OpenAL source");
        }
        
        // A pitch and gain of 1.0 play the sound at its recorded rate and volume.
        alApi.alSourcei(sources[0], AL.AL_BUFFER, buffers[0]);
        alApi.alSourcef(sources[0], AL.AL_PITCH, 1.0f );
        alApi.alSourcef( sources[0], AL.AL_GAIN, 1.0f );
        alApi.alSourcei(sources[0], AL.AL_LOOPING, loop[0]);
        
        // check for errors
        if(alApi.alGetError() != AL.AL_NO_ERROR ) {
            throw new ALException("Error setting up OpenAL source");
        }
        
        // Set after the error check, so errors from these two calls are not checked.
        alApi.alSourcefv(sources[0], AL.AL_POSITION, sourcePos,0);
        alApi.alSourcefv(sources[0], AL.AL_VELOCITY, sourceVel,0);
        return AL.AL_TRUE;
    } 
    
    /** 
     * sets our listener's (ie, user) properties in the world such as position,
     * velocity, and orientation
     */
    private void setupListener( ) {
        // Listener at the origin facing -Z with +Y up; with the source also at the origin and no
        // velocities, there is no panning and no Doppler shift.
        alApi.alListenerfv( AL.AL_POSITION, listenerPos, 0);
        alApi.alListenerfv( AL.AL_VELOCITY, listenerVel, 0 );
        alApi.alListenerfv( AL.AL_ORIENTATION, listenerOri, 0);
    }
    
    /** Release all the resources allocated and shut the sound system down */
    private void cleanup() {
        //clean up source and buffers
        alApi.alDeleteBuffers(1, buffers, 0);
        // ALut stays initialised, and initialised stays true.
        alApi.alDeleteSources(1, sources, 0);
    }
    
    /** 
     * Main entry-point for the example
     */
    public static void main(String[] args) {
        boolean guiSpecified = false;
        for (int i=0; i<args.length; ++i) {
            if (args[i].equals("-gui")) guiSpecified = true;
        }

        // Always starts in GUI mode in a window of its own.
        new SingleStaticSource(true);   
    }
}
