package app.stop1984.desktop
