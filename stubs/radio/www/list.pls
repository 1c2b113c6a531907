[playlist]
File1=remote.ogg
Title1=Remote Tone
Length1=2
File2=/stream
Title2=Stub Radio
Length2=-1
NumberOfEntries=2
Version=2
