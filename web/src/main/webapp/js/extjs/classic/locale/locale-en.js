/* Blank placeholder for the ExtJS locale script; the ExtJS client is not part of this build. */
