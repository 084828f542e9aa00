#!/bin/sh
# Host setup for the stand-ins: BackupRestore runs the device's /system/bin/tar, which a Linux
# host lacks; where it is absent, it becomes a link to the host's tar.
if [ ! -e /system/bin/tar ]; then
    mkdir -p /system/bin && ln -s "$(command -v tar)" /system/bin/tar
fi
