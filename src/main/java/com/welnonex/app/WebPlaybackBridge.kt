/*
 * Builds JavaScript snippets that read now-playing state from a music web page and drive its
 * playback, plus the string constants for actions, extras, commands and repeat modes. The
 * bootstrap script wraps MediaMetadata and navigator.mediaSession.setActionHandler, so the page's
 * metadata init and action handlers are recorded in window.__monochromeAndroidBridgeState. It also
 * defines window-level DOM helpers and reports fullscreen overlay changes to a page object named
 * WelnoNexSystemUi. Every other script embeds the bootstrap behind the installed flag, so any of
 * them can run first or after a navigation. Scripts return a JSON string or a status string.
 */
package com.welnonex.app

/**
 * Holds only constants and immutable script strings, so it keeps no Kotlin-side state. All runtime
 * state lives in the page, in window.__monochromeAndroidBridgeState and the
 * window.__monochromeAndroidBridgeInstalled flag, and is lost whenever the page loads a new
 * document.
 */
object WebPlaybackBridge {
    /**
     * Action names carry the app package as a prefix, the usual form for intent actions, so they
     * do not clash with other apps' actions.
     */
    const val ACTION_UPDATE_PLAYBACK = "com.welnonex.app.action.UPDATE_PLAYBACK"
    const val ACTION_PLAYBACK_COMMAND = "com.welnonex.app.action.PLAYBACK_COMMAND"
    const val ACTION_STOP_NOTIFICATION = "com.welnonex.app.action.STOP_NOTIFICATION"

    /**
     * The command extra holds one of the COMMAND_ values below, and commandScript matches it by
     * exact string comparison, so a misspelled value lands in its default branch.
     */
    const val EXTRA_COMMAND = "extra_command"
    /**
     * Seek target in milliseconds, the same unit seekScript takes before it divides by 1000 for
     * the page.
     */
    const val EXTRA_SEEK_POSITION_MS = "extra_seek_position_ms"
    /**
     * Toggle commands act on what the page shows when the script runs, not on any state kept here:
     * play/pause looks for a playing element at run time, and like and repeat click whatever
     * button is found.
     */
    const val COMMAND_TOGGLE_PLAY_PAUSE = "toggle_play_pause"
    const val COMMAND_TOGGLE_LIKE = "toggle_like"
    const val COMMAND_TOGGLE_REPEAT = "toggle_repeat"
    const val COMMAND_NEXT = "next"
    const val COMMAND_PREVIOUS = "previous"
    /**
     * Explicit play and pause check the current state first, so they can return early where the
     * toggle would flip the state.
     */
    const val COMMAND_PLAY = "play"
    const val COMMAND_PAUSE = "pause"
    const val COMMAND_STOP = "stop"
    /**
     * Seek is the only command that carries an argument; commandScript receives it as
     * seekPositionMs, and a missing value becomes 0.
     */
    const val COMMAND_SEEK_TO = "seek_to"

    /**
     * These three strings equal the values __monochromeAndroidGetRepeatMode returns and
     * metadataScript emits as repeatMode, so a parsed repeatMode compares directly with them; a
     * page with no repeat button reports REPEAT_MODE_OFF.
     */
    const val REPEAT_MODE_OFF = "off"
    const val REPEAT_MODE_ALL = "all"
    const val REPEAT_MODE_ONE = "one"

    /**
     * 1500 ms, that is one and a half seconds, held as a Long to match millisecond APIs.
     */
    const val POLL_INTERVAL_MS = 1500L

    // Installs the page-side hooks (MediaSession/MediaMetadata wrappers, DOM helpers,
    // fullscreen observers) once per page; every other script embeds it as a fallback.
    val bootstrapScript = """
(function() {
    if (window.__monochromeAndroidBridgeInstalled) {
        return 'already-installed';
    }

    window.__monochromeAndroidBridgeInstalled = true;

    const bridgeState = window.__monochromeAndroidBridgeState = window.__monochromeAndroidBridgeState || {
        actionHandlers: {},
        lastMetadataInit: null
    };

    const normalizeArtwork = (entry) => {
        if (!entry) return '';
        if (typeof entry === 'string') return entry;
        if (typeof entry.src === 'string') return entry.src;
        return '';
    };

    const OriginalMediaMetadata = window.MediaMetadata;
    if (typeof OriginalMediaMetadata === 'function' && !OriginalMediaMetadata.__monochromeWrapped) {
        const WrappedMediaMetadata = function(init) {
            const metadata = new OriginalMediaMetadata(init);
            try {
                metadata.__monochromeRawInit = init || null;
            } catch (_) {}
            bridgeState.lastMetadataInit = init || null;
            return metadata;
        };
        WrappedMediaMetadata.prototype = OriginalMediaMetadata.prototype;
        WrappedMediaMetadata.__monochromeWrapped = true;
        window.MediaMetadata = WrappedMediaMetadata;
    }

    const mediaSession = navigator.mediaSession;
    if (mediaSession) {
        if (typeof mediaSession.setActionHandler === 'function' && !mediaSession.setActionHandler.__monochromeWrapped) {
            const originalSetActionHandler = mediaSession.setActionHandler.bind(mediaSession);
            const wrappedSetActionHandler = function(action, handler) {
                bridgeState.actionHandlers[action] = typeof handler === 'function' ? handler : null;
                return originalSetActionHandler(action, handler);
            };
            wrappedSetActionHandler.__monochromeWrapped = true;
            mediaSession.setActionHandler = wrappedSetActionHandler;
        }

        const descriptor = Object.getOwnPropertyDescriptor(Object.getPrototypeOf(mediaSession), 'metadata');
        if (descriptor && descriptor.set && descriptor.get && !descriptor.set.__monochromeWrapped) {
            Object.defineProperty(mediaSession, 'metadata', {
                configurable: true,
                enumerable: true,
                get() {
                    return descriptor.get.call(this);
                },
                set(value) {
                    if (value && value.__monochromeRawInit) {
                        bridgeState.lastMetadataInit = value.__monochromeRawInit;
                    }
                    return descriptor.set.call(this, value);
                }
            });
            try {
                mediaSession.metadata = mediaSession.metadata;
            } catch (_) {}
        }
    }

    window.__monochromeAndroidFindArtwork = function() {
        const metadata = navigator.mediaSession && navigator.mediaSession.metadata ? navigator.mediaSession.metadata : null;
        const rawInit = (metadata && metadata.__monochromeRawInit) || bridgeState.lastMetadataInit || null;
        const artworkEntries = rawInit && Array.isArray(rawInit.artwork) ? rawInit.artwork : (metadata && Array.isArray(metadata.artwork) ? metadata.artwork : []);
        const rawArtwork = artworkEntries.map(normalizeArtwork).filter(Boolean);
        if (rawArtwork.length) {
            return rawArtwork[rawArtwork.length - 1];
        }

        const imageSelectors = [
            '[class*="now-playing"] img',
            '[class*="player"] img',
            '[class*="cover"] img',
            '[class*="artwork"] img',
            '[class*="album"] img',
            '[class*="track"] img',
            'img[class*="cover"]',
            'img[class*="artwork"]'
        ];

        for (const selector of imageSelectors) {
            const candidates = Array.from(document.querySelectorAll(selector));
            const visible = candidates.find((img) => {
                const rect = img.getBoundingClientRect();
                return rect.width > 40 && rect.height > 40 && rect.bottom > 0 && rect.right > 0;
            });
            if (visible && visible.currentSrc) {
                return visible.currentSrc;
            }
            if (visible && visible.src) {
                return visible.src;
            }
        }

        return '';
    };

    window.__monochromeAndroidExtractText = function(selectors) {
        for (const selector of selectors) {
            const nodes = Array.from(document.querySelectorAll(selector));
            for (const node of nodes) {
                const text = (node.textContent || '').trim();
                if (text && text.length <= 120) {
                    return text;
                }
            }
        }
        return '';
    };

    window.__monochromeAndroidFindLikeButton = function() {
        const selectors = [
            '#now-playing-like-btn',
            '#fs-like-btn',
            '.now-playing-bar #now-playing-like-btn',
            '#fullscreen-cover-overlay #fs-like-btn'
        ];

        for (const selector of selectors) {
            const candidates = Array.from(document.querySelectorAll(selector));
            const visible = candidates.find((element) => {
                const rect = element.getBoundingClientRect();
                return rect.width > 0 && rect.height > 0 && rect.bottom > 0 && rect.right > 0;
            });
            if (visible) {
                return visible;
            }
        }

        return null;
    };

    window.__monochromeAndroidFindRepeatButton = function() {
        const selectors = [
            '#repeat-btn',
            '#fs-repeat-btn',
            '.now-playing-bar #repeat-btn',
            '#fullscreen-cover-overlay #fs-repeat-btn'
        ];

        for (const selector of selectors) {
            const candidates = Array.from(document.querySelectorAll(selector));
            const visible = candidates.find((element) => {
                const rect = element.getBoundingClientRect();
                return rect.width > 0 && rect.height > 0 && rect.bottom > 0 && rect.right > 0;
            });
            if (visible) {
                return visible;
            }
        }

        for (const selector of selectors) {
            const fallback = document.querySelector(selector);
            if (fallback) {
                return fallback;
            }
        }

        return null;
    };

    window.__monochromeAndroidIsLiked = function() {
        const button = window.__monochromeAndroidFindLikeButton
            ? window.__monochromeAndroidFindLikeButton()
            : null;
        if (!button) {
            return false;
        }

        const title = (button.getAttribute('title') || '').trim().toLowerCase();
        const icon = button.querySelector('svg');

        if (button.getAttribute('aria-pressed') === 'true') {
            return true;
        }

        if (button.classList.contains('active') || button.classList.contains('liked')) {
            return true;
        }

        if (icon && icon.classList.contains('filled')) {
            return true;
        }

        return title.includes('remove from favorites') || title.includes('remove from liked');
    };

    window.__monochromeAndroidGetRepeatMode = function() {
        const button = window.__monochromeAndroidFindRepeatButton
            ? window.__monochromeAndroidFindRepeatButton()
            : null;
        if (!button) {
            return 'off';
        }

        const title = (
            button.getAttribute('title') ||
            button.getAttribute('aria-label') ||
            ''
        ).trim().toLowerCase();
        const icon = button.querySelector('svg');
        const iconClasses = (icon && icon.getAttribute('class')) || '';
        const iconMarkup = (button.innerHTML || '').toLowerCase();

        if (
            title.includes('repeat one') ||
            title.includes('repeat 1') ||
            iconClasses.includes('lucide-repeat-1') ||
            iconMarkup.includes('lucide-repeat-1')
        ) {
            return 'one';
        }

        if (
            button.classList.contains('active') ||
            title.includes('repeat all') ||
            title.includes('disable repeat') ||
            title.includes('turn off repeat')
        ) {
            return 'all';
        }

        return 'off';
    };

    window.__monochromeAndroidParseDocumentTitle = function() {
        const rawTitle = (document.title || '').replace(/\s*\|\s*(Monochrome|WelnoNex).*$/i, '').trim();
        if (!rawTitle) {
            return { title: '', artist: '' };
        }

        const separators = [' - ', ' • ', ' — ', ' | '];
        for (const separator of separators) {
            if (rawTitle.includes(separator)) {
                const parts = rawTitle.split(separator).map((part) => part.trim()).filter(Boolean);
                if (parts.length >= 2) {
                    return {
                        title: parts[0],
                        artist: parts[1]
                    };
                }
            }
        }

        return { title: rawTitle, artist: '' };
    };

    window.__monochromeAndroidIsFullscreenOpen = function() {
        const overlay = document.getElementById('fullscreen-cover-overlay');
        if (!overlay) {
            return false;
        }

        const computedStyle = window.getComputedStyle ? window.getComputedStyle(overlay) : null;
        return overlay.style.display === 'flex' || (computedStyle && computedStyle.display === 'flex');
    };

    window.__monochromeAndroidPushFullscreenState = function() {
        const enabled = window.__monochromeAndroidIsFullscreenOpen
            ? !!window.__monochromeAndroidIsFullscreenOpen()
            : false;

        if (bridgeState.lastFullscreenState === enabled) {
            return enabled;
        }

        bridgeState.lastFullscreenState = enabled;

        try {
            if (
                window.WelnoNexSystemUi &&
                typeof window.WelnoNexSystemUi.setFullscreenEnabled === 'function'
            ) {
                window.WelnoNexSystemUi.setFullscreenEnabled(enabled);
            }
        } catch (_) {}

        return enabled;
    };

    window.__monochromeAndroidCloseFullscreenCover = function() {
        if (!window.__monochromeAndroidIsFullscreenOpen || !window.__monochromeAndroidIsFullscreenOpen()) {
            return false;
        }

        const overlay = document.getElementById('fullscreen-cover-overlay');
        try {
            const renderer = window.UIRenderer && window.UIRenderer.instance
                ? window.UIRenderer.instance
                : null;

            if (renderer && typeof renderer.closeFullscreenCover === 'function') {
                renderer.closeFullscreenCover();
            } else if (overlay) {
                overlay.style.display = 'none';
                overlay.classList.remove('visualizer-active', 'ui-hidden');
                const playerBar = document.querySelector('.now-playing-bar');
                if (playerBar) {
                    playerBar.style.removeProperty('display');
                }
            }
        } catch (_) {
            if (overlay) {
                overlay.style.display = 'none';
            }
        }

        if (window.location.hash === '#fullscreen') {
            try {
                const currentState = history.state && typeof history.state === 'object'
                    ? { ...history.state }
                    : {};
                delete currentState.fullscreen;
                const nextUrl = window.location.pathname + window.location.search;
                history.replaceState(
                    Object.keys(currentState).length ? currentState : null,
                    '',
                    nextUrl
                );
            } catch (_) {}
        }

        if (window.__monochromeAndroidPushFullscreenState) {
            window.__monochromeAndroidPushFullscreenState();
        }

        return true;
    };

    if (!bridgeState.fullscreenObserverInstalled) {
        const installFullscreenObserver = function() {
            const overlay = document.getElementById('fullscreen-cover-overlay');
            if (!overlay) {
                return false;
            }

            const observer = new MutationObserver(function() {
                if (window.__monochromeAndroidPushFullscreenState) {
                    window.__monochromeAndroidPushFullscreenState();
                }
            });

            observer.observe(overlay, {
                attributes: true,
                attributeFilter: ['style', 'class']
            });

            window.addEventListener('hashchange', function() {
                if (window.__monochromeAndroidPushFullscreenState) {
                    window.__monochromeAndroidPushFullscreenState();
                }
            });

            window.addEventListener('popstate', function() {
                if (window.__monochromeAndroidPushFullscreenState) {
                    window.__monochromeAndroidPushFullscreenState();
                }
            });

            document.addEventListener('visibilitychange', function() {
                if (window.__monochromeAndroidPushFullscreenState) {
                    window.__monochromeAndroidPushFullscreenState();
                }
            });

            bridgeState.fullscreenObserverInstalled = true;
            bridgeState.fullscreenObserver = observer;
            if (window.__monochromeAndroidPushFullscreenState) {
                window.__monochromeAndroidPushFullscreenState();
            }
            return true;
        };

        if (!installFullscreenObserver()) {
            const rootObserver = new MutationObserver(function() {
                if (installFullscreenObserver()) {
                    rootObserver.disconnect();
                }
            });

            const targetNode = document.documentElement || document.body;
            if (targetNode) {
                rootObserver.observe(targetNode, {
                    childList: true,
                    subtree: true
                });
            }
        }
    } else if (window.__monochromeAndroidPushFullscreenState) {
        window.__monochromeAndroidPushFullscreenState();
    }

    if (!bridgeState.fullscreenFallbackInstalled) {
        document.addEventListener('click', function(event) {
            const target = event.target instanceof Element ? event.target : null;
            if (!target) {
                return;
            }

            const closeButton = target.closest('#close-fullscreen-cover-btn');
            if (closeButton) {
                event.preventDefault();
                event.stopPropagation();
                window.__monochromeAndroidCloseFullscreenCover();
                return;
            }

            const coverImage = target.closest('#fullscreen-cover-image');
            if (!coverImage) {
                return;
            }

            const action = window.fullscreenCoverClickSettings &&
                typeof window.fullscreenCoverClickSettings.getAction === 'function'
                ? window.fullscreenCoverClickSettings.getAction()
                : 'exit';

            if (action === 'exit') {
                event.preventDefault();
                event.stopPropagation();
                window.__monochromeAndroidCloseFullscreenCover();
            }
        }, true);

        bridgeState.fullscreenFallbackInstalled = true;
    }

    return 'installed';
})();
    """.trimIndent()

    /**
     * Returns a JSON string, not an object. The active element is the first playing audio or video
     * element, or else the first one found. Each text field prefers mediaSession.metadata, then
     * the recorded raw init, then page markup; title and artist also try the document title split
     * on a separator, and title ends at 'WelnoNex'. isPlaying trusts playbackState unless it is
     * missing or 'none'. Times are floored milliseconds, or 0 when not finite: a duration of
     * 215.4567 s gives 215456. hasMedia needs only an element or session metadata.
     */
    val metadataScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const mediaElements = Array.from(document.querySelectorAll('audio, video'));
            const activeMedia = mediaElements.find((element) => !element.paused && !element.ended) || mediaElements[0] || null;
            const session = navigator.mediaSession || null;
            const metadata = session && session.metadata ? session.metadata : null;
            const rawInit = metadata && metadata.__monochromeRawInit ? metadata.__monochromeRawInit : (window.__monochromeAndroidBridgeState && window.__monochromeAndroidBridgeState.lastMetadataInit ? window.__monochromeAndroidBridgeState.lastMetadataInit : null);
            const parsedDocumentTitle = window.__monochromeAndroidParseDocumentTitle
                ? window.__monochromeAndroidParseDocumentTitle()
                : { title: '', artist: '' };
            const domTitle = window.__monochromeAndroidExtractText ? window.__monochromeAndroidExtractText([
                '[aria-label="Track info"] h1',
                '[aria-label="Track info"] h2',
                '[class*="now-playing"] h1',
                '[class*="now-playing"] h2',
                '[class*="player"] h1',
                '[class*="player"] h2',
                '[class*="track"] h1',
                '[class*="track"] h2',
                '[class*="song"] h1',
                '[class*="song"] h2'
            ]) : '';
            const domArtist = window.__monochromeAndroidExtractText ? window.__monochromeAndroidExtractText([
                '[aria-label="Go to artist"]',
                'a[href*="/artist/"]',
                '[class*="now-playing"] [class*="artist"]',
                '[class*="player"] [class*="artist"]',
                '[class*="track"] [class*="artist"]',
                '[class*="song"] [class*="artist"]'
            ]) : '';
            const domAlbum = window.__monochromeAndroidExtractText ? window.__monochromeAndroidExtractText([
                '[aria-label="Go to album"]',
                'a[href*="/album/"]',
                '[class*="now-playing"] [class*="album"]',
                '[class*="player"] [class*="album"]',
                '[class*="track"] [class*="album"]'
            ]) : '';
            const artwork = window.__monochromeAndroidFindArtwork ? window.__monochromeAndroidFindArtwork() : (
                rawInit && Array.isArray(rawInit.artwork) && rawInit.artwork.length
                    ? (rawInit.artwork[rawInit.artwork.length - 1].src || '')
                    : ''
            );
            const hasMedia = !!activeMedia || !!metadata;
            const isPlaying = session && session.playbackState && session.playbackState !== 'none'
                ? session.playbackState === 'playing'
                : !!(activeMedia && !activeMedia.paused);
            const isLiked = window.__monochromeAndroidIsLiked
                ? window.__monochromeAndroidIsLiked()
                : false;
            const repeatMode = window.__monochromeAndroidGetRepeatMode
                ? window.__monochromeAndroidGetRepeatMode()
                : 'off';
            const durationMs = activeMedia && isFinite(activeMedia.duration)
                ? Math.floor(activeMedia.duration * 1000)
                : 0;
            const positionMs = activeMedia && isFinite(activeMedia.currentTime)
                ? Math.floor(activeMedia.currentTime * 1000)
                : 0;
            return JSON.stringify({
                hasMedia: hasMedia,
                isPlaying: isPlaying,
                isLiked: isLiked,
                repeatMode: repeatMode,
                title: metadata && metadata.title
                    ? metadata.title
                    : (rawInit && rawInit.title
                        ? rawInit.title
                        : (domTitle || parsedDocumentTitle.title || 'WelnoNex')),
                artist: metadata && metadata.artist
                    ? metadata.artist
                    : (rawInit && rawInit.artist
                        ? rawInit.artist
                        : (domArtist || parsedDocumentTitle.artist || '')),
                album: metadata && metadata.album
                    ? metadata.album
                    : (rawInit && rawInit.album
                        ? rawInit.album
                        : domAlbum),
                artworkUrl: artwork,
                durationMs: durationMs,
                positionMs: positionMs,
                sourceUrl: location.href
            });
        })();
    """.trimIndent()

    /**
     * Coerces the helper's result with !! so the caller always gets a boolean: false when the
     * overlay element is absent, and true when its inline or computed display is flex. The
     * embedded bootstrap lines start at column zero, so trimIndent finds no common indent to strip
     * here or in any other script that embeds it; the extra leading spaces do not affect
     * JavaScript.
     */
    val isFullscreenOpenScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            return !!(
                window.__monochromeAndroidIsFullscreenOpen &&
                window.__monochromeAndroidIsFullscreenOpen()
            );
        })();
    """.trimIndent()

    /**
     * Returns false without changing anything when the overlay is not open. Otherwise it closes
     * the overlay through the page renderer when one exists, or hides the overlay directly. It
     * then removes a #fullscreen hash with replaceState, which adds no history entry, and pushes
     * the new state to WelnoNexSystemUi.
     */
    val closeFullscreenScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            return !!(
                window.__monochromeAndroidCloseFullscreenCover &&
                window.__monochromeAndroidCloseFullscreenCover()
            );
        })();
    """.trimIndent()

    /**
     * Decides by what is playing now. A playing, non-ended element means pause, and the page's
     * recorded pause handler is preferred over element.pause(). Otherwise any element means play,
     * and the play handler is preferred over playing the first element, whose promise gets an
     * empty catch so a blocked play does not surface as an unhandled rejection. With no media
     * element it clicks .play-pause-btn. Only handlers registered after the bootstrap wrapped
     * setActionHandler are recorded.
     */
    private val togglePlayPauseScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const mediaElements = Array.from(document.querySelectorAll('audio, video'));
            const activeMedia = mediaElements.find((element) => !element.paused && !element.ended);
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const playHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.play : null;
            const pauseHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.pause : null;
            if (activeMedia) {
                if (pauseHandler) {
                    pauseHandler();
                    return 'media-session-pause';
                }
                activeMedia.pause();
                return 'paused';
            }
            if (mediaElements.length > 0) {
                if (playHandler) {
                    playHandler();
                    return 'media-session-play';
                }
                const playPromise = mediaElements[0].play();
                if (playPromise && typeof playPromise.catch === 'function') {
                    playPromise.catch(() => {});
                }
                return 'playing';
            }
            const playerPlayPauseButton = document.querySelector('.play-pause-btn');
            if (playerPlayPauseButton) {
                playerPlayPauseButton.click();
                return 'player-button-clicked';
            }
            return 'toggle-unavailable';
        })();
    """.trimIndent()

    /**
     * The target here is the first element that has not ended, playing or not, or else the first
     * element, so a paused track counts. A running element returns 'already-playing' before any
     * handler is touched. The recorded play handler wins over element.play() and is called even
     * when the page has no media element; the button click is the last resort.
     */
    private val playScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const mediaElements = Array.from(document.querySelectorAll('audio, video'));
            const activeMedia = mediaElements.find((element) => !element.ended) || mediaElements[0] || null;
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const playHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.play : null;
            if (activeMedia && !activeMedia.paused) {
                return 'already-playing';
            }
            if (playHandler) {
                playHandler();
                return 'media-session-play';
            }
            if (activeMedia) {
                const playPromise = activeMedia.play();
                if (playPromise && typeof playPromise.catch === 'function') {
                    playPromise.catch(() => {});
                }
                return 'playing';
            }
            const playerPlayPauseButton = document.querySelector('.play-pause-btn');
            if (playerPlayPauseButton) {
                playerPlayPauseButton.click();
                return 'player-button-clicked';
            }
            return 'play-unavailable';
        })();
    """.trimIndent()

    /**
     * Returns 'already-paused' only when nothing is playing and no pause handler was recorded. A
     * recorded handler is called even if no element plays. The direct element.pause() line is
     * reached only with a playing element, because the first check has already returned when both
     * are missing.
     */
    private val pauseScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const mediaElements = Array.from(document.querySelectorAll('audio, video'));
            const activeMedia = mediaElements.find((element) => !element.paused && !element.ended);
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const pauseHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.pause : null;
            if (!activeMedia && !pauseHandler) {
                return 'already-paused';
            }
            if (pauseHandler) {
                pauseHandler();
                return 'media-session-pause';
            }
            activeMedia.pause();
            return 'paused';
        })();
    """.trimIndent()

    /**
     * The order is the reverse of play and pause: #next-btn is clicked first, and the recorded
     * nexttrack handler is used only when that element is absent. getElementById ignores
     * visibility, so even a hidden #next-btn wins.
     */
    private val nextScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const nextButton = document.getElementById('next-btn');
            if (nextButton) {
                nextButton.click();
                return 'next-button-clicked';
            }
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const nextHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.nexttrack : null;
            if (nextHandler) {
                nextHandler();
                return 'media-session-next';
            }
            return 'next-unavailable';
        })();
    """.trimIndent()

    /**
     * Same order as nextScript, with #prev-btn and the previoustrack handler; returns
     * 'previous-unavailable' when neither exists.
     */
    private val previousScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const previousButton = document.getElementById('prev-btn');
            if (previousButton) {
                previousButton.click();
                return 'previous-button-clicked';
            }
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const previousHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.previoustrack : null;
            if (previousHandler) {
                previousHandler();
                return 'media-session-previous';
            }
            return 'previous-unavailable';
        })();
    """.trimIndent()

    /**
     * Calls the recorded pause handler and then also pauses every playing element directly, so
     * both paths run rather than one. Element positions are left where they are. The status is
     * always 'stopped', whatever was found.
     */
    private val stopScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const pauseHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.pause : null;
            if (pauseHandler) {
                pauseHandler();
            }
            const mediaElements = Array.from(document.querySelectorAll('audio, video'));
            mediaElements.forEach((element) => {
                if (!element.paused) {
                    element.pause();
                }
            });
            return 'stopped';
        })();
    """.trimIndent()

    /**
     * Uses the bootstrap helper, which accepts only an element with a non-empty on-screen box, so
     * a like button that exists but is hidden yields 'like-button-missing'. The new liked state is
     * not returned here; metadataScript reads it later through __monochromeAndroidIsLiked.
     */
    private val toggleLikeScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const likeButton = window.__monochromeAndroidFindLikeButton
                ? window.__monochromeAndroidFindLikeButton()
                : null;
            if (likeButton) {
                likeButton.click();
                return 'liked-toggled';
            }
            return 'like-button-missing';
        })();
    """.trimIndent()

    /**
     * Unlike the like lookup, the repeat helper falls back to the first matching element even when
     * none is visible, so repeat can be toggled while its bar is hidden. The getElementById
     * fallback here runs only if the helper is undefined. The mode a click selects is up to the
     * page, and metadataScript reports it as repeatMode.
     */
    private val toggleRepeatScript = """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const repeatButton = window.__monochromeAndroidFindRepeatButton
                ? window.__monochromeAndroidFindRepeatButton()
                : (document.getElementById('repeat-btn') || document.getElementById('fs-repeat-btn'));
            if (repeatButton) {
                repeatButton.click();
                return 'repeat-toggled';
            }
            return 'repeat-button-missing';
        })();
    """.trimIndent()

    // Unknown commands fall back to a metadata poll.
    fun commandScript(command: String, seekPositionMs: Long? = null): String {
        // Returns a prebuilt string for every command except seek, which builds a fresh script
        // with the position written into its text, so only that branch allocates per call.
        return when (command) {
            COMMAND_TOGGLE_PLAY_PAUSE -> togglePlayPauseScript
            COMMAND_PLAY -> playScript
            COMMAND_PAUSE -> pauseScript
            COMMAND_NEXT -> nextScript
            COMMAND_PREVIOUS -> previousScript
            COMMAND_STOP -> stopScript
            COMMAND_TOGGLE_LIKE -> toggleLikeScript
            COMMAND_TOGGLE_REPEAT -> toggleRepeatScript
            // A missing position becomes 0, so commandScript(COMMAND_SEEK_TO) with no second
            // argument seeks to the start.
            COMMAND_SEEK_TO -> seekScript(seekPositionMs ?: 0L)
            else -> metadataScript
        }
    }

    /**
     * A recorded seekto handler gets { seekTime, fastSeek: true } in seconds, with no duration
     * clamp, and wins unless it throws. Otherwise the first non-ended element, or else the first
     * element, is seeked with the target clamped to [0, duration]; a non-finite duration such as
     * NaN or Infinity clamps only from below. For example, 250000 ms with a 200 s duration becomes
     * 200 s. fastSeek is tried where the element has it. Otherwise currentTime is set and
     * synthetic seeking and timeupdate events are dispatched so page listeners see the change.
     */
    private fun seekScript(positionMs: Long): String {
        // The Long is clamped to 0 or more and written as a digit literal, so JavaScript sees a
        // plain number: -500 becomes 0, and 90500 becomes 90.5 seconds after the division by 1000.
        return """
        (function() {
            if (!window.__monochromeAndroidBridgeInstalled) {
                $bootstrapScript
            }
            const targetPositionMs = ${positionMs.coerceAtLeast(0L)};
            const targetSeconds = targetPositionMs / 1000;
            const mediaElements = Array.from(document.querySelectorAll('audio, video'));
            const activeMedia = mediaElements.find((element) => !element.ended) || mediaElements[0] || null;
            const bridgeState = window.__monochromeAndroidBridgeState || {};
            const seekHandler = bridgeState.actionHandlers ? bridgeState.actionHandlers.seekto : null;
            if (seekHandler) {
                try {
                    seekHandler({ seekTime: targetSeconds, fastSeek: true });
                    return 'media-session-seek';
                } catch (_) {}
            }
            if (!activeMedia) {
                return 'seek-media-missing';
            }
            const duration = isFinite(activeMedia.duration) ? activeMedia.duration : 0;
            const boundedSeconds = duration > 0
                ? Math.max(0, Math.min(targetSeconds, duration))
                : Math.max(0, targetSeconds);
            if (typeof activeMedia.fastSeek === 'function') {
                try {
                    activeMedia.fastSeek(boundedSeconds);
                    return 'fast-seek';
                } catch (_) {}
            }
            activeMedia.currentTime = boundedSeconds;
            activeMedia.dispatchEvent(new Event('seeking', { bubbles: true }));
            activeMedia.dispatchEvent(new Event('timeupdate', { bubbles: true }));
            return 'seeked';
        })();
        """.trimIndent()
    }
}
