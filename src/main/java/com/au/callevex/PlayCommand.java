/*
 * Describes one playback request and delivers it. A Builder collects the URL, the headers and the
 * values for one action, and send() posts a PlayCommand on the default EventBus, where a
 * registered subscriber such as PlayController picks it up. The int type selects the action.
 * Several getters read fields whose names differ from the getter, so a maintainer should check
 * which field each one returns.
 */
package com.au.callevex;

import androidx.annotation.WorkerThread;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.uc.android.library.log.Logger2;
import org.greenrobot.eventbus.EventBus;

public class PlayCommand {

    /**
     * Action codes stored in type; the Builder also uses -1 for "no action yet" and 5 from
     * putHeaderReload, and neither has a constant here.
     */
    public static final int PLAY = 0;
    public static final int PREPARING = 1;
    public static final int PAUSE = 2;
    public static final int SEEK = 3;

    public static final int RELEASE = 20;



    public static final int SET_TAG = 21;


    private String url;
    private Map<String,String> headers;

    private boolean looping;
    private boolean preload;
    private boolean autoStart;


    private int type;
    /**
     * Stays -1 unless the builder's seek() supplied a position.
     */
    private long position = -1L;
    private float speed = 1.0f;

    private String tagKey;
    private String tagValue;
    private int tagMode;

    private boolean forceReload;


    private PlayCommand(Builder builder) {
        this.url = builder.url;
        // The command shares the builder's header map instead of copying it, so later puts on the
        // same builder also show up in a command that was already sent.
        this.headers = builder.headers;

        this.type = builder.type;
        this.position = builder.position;
        this.looping = builder.looping;
        this.preload = builder.preload;
        this.speed = builder.speed;

        this.tagKey = builder.tagKey;
        this.tagValue = builder.tagValue;
        this.tagMode = builder.tagMode;

        this.autoStart = builder.autoStart;
        this.forceReload = builder.forceReload;
    }

    public String getGlobalId() {
        return url;
    }


    public boolean isLooping() {
        return looping;
    }

    public boolean isFadeIn() {
        return preload;
    }

    public long getSeekPosition() {
        return position;
    }

    /**
     * Returns the speed field, which the Builder sets to 1.0f and which no Builder method changes.
     */
    public float getVolume() {
        return speed;
    }

    public int getType() {
        return type;
    }

    public String getCacheUrl() {
        return tagKey;
    }

    public String getCacheName() {
        return tagValue;
    }

    public int getCacheDir() {
        return tagMode;
    }

    public Map<String, String> getUrls() {
        return headers;
    }

    /**
     * Returns autoStart, which is true unless setAutoStart(false) was called.
     */
    public boolean isRequestFocus() {
        return autoStart;
    }

    public boolean isResumeAsPlay() {
        return forceReload;
    }



    /**
     * Lets a receiver change the action code after the command was built.
     */
    public void setType(int t) {
        type = t;
    }


    /**
     * Shorthand for new Builder().setUrl(url), so a null url becomes an empty string.
     */
    public static Builder builder(String url) {
        return new Builder().setUrl(url);
    }


    public static class Builder {

        private String url;
        /**
         * -1 means no action has been chosen. Each action method overwrites it, so the last one
         * called before send wins; for example, seek(5000).pause() sends PAUSE while still
         * carrying position 5000.
         */
        private int type = -1;


        private long position = -1L;
        private boolean looping;
        private boolean preload;
        private Map<String,String> headers;

        private float speed = 1.0f;

        private boolean autoStart = true;

        private String tagKey;
        private String tagValue;
        private int tagMode;

        private boolean forceReload;


        public Builder setUrl(String url) {
            this.url = url;

            if (this.url == null) {
                this.url = "";
            }

            return this;
        }

        /**
         * Unlike putHeader, this stores the pair without checking for null or empty values, and it
         * sets type 5 together with the forceReload flag.
         */
        public Builder putHeaderReload(String key, String value, boolean forceReload){
            this.forceReload = forceReload;
            type = 5;

            if(headers == null){
                headers = new LinkedHashMap<>();
            }
            headers.put(key, value);

            return this;
        }


        /**
         * A null or empty key or value is ignored and type is left unchanged; an accepted header
         * also turns the command into a PLAY.
         */
        public Builder putHeader(String key, String value) {
            if (key == null || key.isEmpty()) {   //key validate
                return this;
            }
            if (value == null || value.isEmpty()) { //value validate
                return this;
            }

            if(headers == null){
                headers = new LinkedHashMap<>();
            }
            headers.put(key, value);
            type = PlayCommand.PLAY;
            return this;
        }



        public Builder prepare(){
            type = PREPARING;
            return this;
        }

        public Builder pause(){
            type = PAUSE;
            return this;
        }


        public Builder seek(long position){
            type = SEEK;
            this.position = position;
            return this;
        }


        public Builder release(){
            type = RELEASE;
            return this;
        }


        public Builder setAutoStart(boolean auto){
            autoStart = auto;
            return this;
        }


        @WorkerThread
        public Builder setTag(String tagKey, String value, int mode){

            // Modes other than 1 and 2 are ignored, so type, key and value keep their earlier
            // values.
            if(mode == 1 || mode == 2){
                type = SET_TAG;
                this.tagKey = tagKey;
                this.tagValue = value;
                tagMode = mode;
            }

            return this;
        }


        public boolean send() {

            // Refuses to post when no action method has run, logging a message and returning
            // false.
            if(type == -1){
                Logger2.d("Play-Cmd", "You must call play/pause/stop before send.");
                return false;
            }
            // The EventBus subscribers decide the delivery thread; PlayController's subscriber
            // runs on the main thread.
            EventBus.getDefault().post(new PlayCommand(this));
            return true;
        }
    }

}
