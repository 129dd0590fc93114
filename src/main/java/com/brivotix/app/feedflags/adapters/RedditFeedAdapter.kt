/*
 * Passes its fixed Android package name to ConfigFeedAppAdapter and adds nothing else.
 */
package com.brivotix.app.feedflags.adapters

import com.brivotix.app.feedflags.ConfigFeedAppAdapter

class RedditFeedAdapter : ConfigFeedAppAdapter("com.reddit.frontpage")
